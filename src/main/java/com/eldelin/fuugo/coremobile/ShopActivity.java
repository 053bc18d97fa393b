/*
 * Shows store products as pages of up to three badges, runs the purchase flow through a billing
 * client, and has a server verify each purchase before it counts as completed. onCreate binds the
 * billing service, and a successful setup starts a subscription query, then an in-app query; the
 * badges from both queries go to the pager adapter, which slices them into fragments. A buy click
 * starts a purchase flow whose listener sends the purchase to a server URL built in
 * verifyPurchase, retrying on network failure. After authorization, non-subscription purchases are
 * consumed and the badge's button and expiry text are refreshed. The shared flags
 * purchaseInProgress and purchaseCompleted block the back button and pick the result code returned
 * to the caller.
 */
package com.eldelin.fuugo.coremobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.account.LoginKey;
import com.eldelin.fuugo.core.account.ProductData;
import com.eldelin.fuugo.core.account.ProductProvider;
import com.eldelin.fuugo.core.billing.BillingClient;
import com.eldelin.fuugo.core.billing.BillingResult;
import com.eldelin.fuugo.core.billing.BillingServiceConnection;
import com.eldelin.fuugo.core.billing.Inventory;
import com.eldelin.fuugo.core.billing.Purchase;
import com.eldelin.fuugo.core.billing.SkuDetails;
import com.eldelin.fuugo.core.ui.dialogs.AlertDialogListener;
import com.eldelin.fuugo.core.ui.dialogs.ErrorDialog;
import com.eldelin.fuugo.core.ui.dialogs.SimpleDialog;
import com.eldelin.fuugo.core.ui.metric.CellStyleFactory;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.TimeFormat;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpResponse;
import com.eldelin.fuugo.coremobile.animation.PageTransformer;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing, HTTP and consume callbacks, click handlers and lifecycle methods all read and change
 * the package-visible fields below, so the flags they share must stay consistent across these
 * paths.
 */
public class ShopActivity extends ActionBarActivity {

    // UI
    ViewPager pager;
    /**
     * Its badges vector is the one list that the click handlers and verifyPurchase search by sku,
     * so a product has to be added there before its buttons can be used.
     */
    ProductPagerAdapter pagerAdapter;
    /**
     * Shown until products load; it is hidden when the in-app query succeeds, when any error
     * dialog is posted, and when a purchase flow fails.
     */
    View emptyView;

    /**
     * Stays null when the key extra is empty and is set to null in onDestroy; the liveness checks
     * in the callbacks read that null as the destroyed signal on versions before API 17.
     */
    BillingClient iabHelper;
    /**
     * verifyPurchase replaces this with a new dialog each time, and dismissProgress only closes
     * the latest one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set when a purchase flow launches or verification starts; cleared after a failed flow, in
     * every posted error dialog, and after a server response is handled. While it is true,
     * onBackPressed returns without finishing.
     */
    boolean purchaseInProgress = false;
    /**
     * Set once the server authorizes any purchase and never cleared again; onBackPressed uses it
     * to choose RESULT_OK over RESULT_CANCELED.
     */
    boolean purchaseCompleted = false;
    /**
     * Built while the activity is constructed, so it posts to the main looper; showError and the
     * consume-failure dialog use it to show dialogs from callbacks.
     */
    private Handler handler = new Handler();
    /**
     * True between onStart and onStop. The setup and inventory callbacks drop any result that
     * arrives while it is false, and the shop then stays empty.
     */
    boolean started = false;

    // iab data
    Vector<Purchase> purchases = new Vector<Purchase>();
    /**
     * Holds only the in-app query's inventory, not the subscription one; the purchase listener
     * takes owned purchases from its purchaseMap when it retries after response 7.
     */
    Inventory inventory = null;

    // Debug trace hook; messages are discarded.
    private static void LOG(String message) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG("onCreate() - " + this);
        setContentView(R.layout.activity_shop);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.banner);
        actionBar.setTitle(getString(R.string.shop));

        // FLAG_FULLSCREEN hides the status bar, and clearing FORCE_NOT_FULLSCREEN stops that
        // opposing flag from overriding it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // UI
        pager = (ViewPager)findViewById(R.id.pager);
        emptyView = findViewById(R.id.empty_view);
        // The adapter starts with no badges, so getCount returns 0 and no page exists until
        // loadAllInappPurchases appends the products.
        pagerAdapter = new ProductPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new PageTransformer());

        // The launching intent supplies the key. An empty value skips billing setup entirely and
        // shows an error, which leaves iabHelper null for the whole life of the activity.
        String base64EncodedPublicKey = getIntent().getStringExtra("com.eldelin.fuugo.core.extras.id.public.key");
        if (base64EncodedPublicKey.isEmpty()) {
            String title = getString(R.string.google_play_unavailable);
            String message = getString(R.string.google_play_configuration_problem);
            showError(new Error(title, message, 3005));
        } else {
            // Create the helper, passing it our context and the public key to verify signatures with
            iabHelper = new BillingClient(this, base64EncodedPublicKey);
            // Runs once the service connection completes setup. It ignores the result if the
            // activity has finished, been destroyed or stopped, and it starts the product queries
            // only on success.
            BillingClient.SetupListener setupListener = new BillingClient.SetupListener() {
                public void onSetupFinished(BillingResult result) {
                    // isDestroyed exists only from API 17, so older versions check whether
                    // onDestroy has already set iabHelper to null.
                    boolean failed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            ? (isFinishing() || isDestroyed())
                            : (isFinishing() || iabHelper == null);
                    if (failed || !started) return;

                    if (!result.isSuccess()) {
                        // inapp billing is not available
                        String title = getString(R.string.google_play_unavailable);
                        String message = getString(R.string.google_play_unavailable_help);
                        showError(new Error(title, message, result.message, 3006));
                        return;
                    }

                    // populate data
                    loadAllSubscriptions();
                }
            };
            if (iabHelper.setupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            // bind to the billing service; setup finishes in the connection callback
            iabHelper.serviceConnection = new BillingServiceConnection(iabHelper, setupListener);
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            iabHelper.context.bindService(serviceIntent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    // INTERNAL
    private void loadAllSubscriptions() {
        // The product list comes from an intent extra through an unchecked cast. Only
        // auto-renewable subscription SKUs go into the "subs" query, and its badges are later
        // placed ahead of the in-app ones.
        final List<ProductData> productList = (List<ProductData>)getIntent().getSerializableExtra("com.eldelin.fuugo.core.extras.id.product.data");
        Vector<String> allowedTypes = new Vector<String>();
        allowedTypes.add("type_auto_renewable_subscription");
        final Vector<String> allProductIds = filterProductSkus(productList, allowedTypes);
        LOG("loadAllSubscriptions() - " + allProductIds);
        // The listener repeats the liveness and started checks because the query finishes
        // asynchronously, possibly after the user has left.
        iabHelper.queryInventoryAsync(allProductIds, new BillingClient.InventoryListener() {
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                boolean failed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ? (isFinishing() || isDestroyed())
                        : (isFinishing() || iabHelper == null);
                if (failed || !started) return;

                if (result.isSuccess()) {
                    // update the UI
                    purchases.addAll(inventory.getAllPurchases());

                    // Badges follow the order of allProductIds, which is the first-occurrence
                    // order of the intent's list; an id with no SkuDetails is skipped, so the
                    // pager shows only products the store returned.
                    Vector<ProductBadgeData> badges = new Vector<ProductBadgeData>();
                    for (String id: allProductIds) {
                        SkuDetails skuDetails = inventory.getSkuDetails(id);
                        if (skuDetails != null) {
                            ProductData productData = null;
                            // Each id was taken from productList, so this loop always finds an
                            // entry, and the first entry with that sku wins.
                            for (ProductData data: productList) {
                                if (data.sku.equals(id)) {
                                    productData = data;
                                    break;
                                }
                            }
                            badges.add(new ProductBadgeData(skuDetails, productData));
                        } else {
                            LOG("... ... message: " + result.message);
                        }
                    }

                    // The in-app query starts only after the subscription query succeeds, so a
                    // subscription failure shows the error dialog and no products at all.
                    loadAllInappPurchases(badges);

                } else {
                    String errorStr = "... - ERROR - Failed to query inventory: " + result;
                    LOG(errorStr);
                    showError(new Error(
                            getString(R.string.google_play_configuration_problem),
                            getString(R.string.google_play_failed_to_query_inventory),
                            result.message,
                            3006));
                }

            }
        }, "subs");

    }

    // Loads consumable and non-renewing products, then shows all badges
    private void loadAllInappPurchases(final Vector<ProductBadgeData> badges) {
        // Works like loadAllSubscriptions but accepts consumables and non-renewing subscriptions
        // and queries "inapp", appending their badges after the subscription ones it received.
        final List<ProductData> productList = (List<ProductData>)getIntent().getSerializableExtra("com.eldelin.fuugo.core.extras.id.product.data");
        Vector<String> allowedTypes = new Vector<String>();
        allowedTypes.add("type_consumable");
        allowedTypes.add("type_non_renewing_subscription");
        final Vector<String> allProductIds = filterProductSkus(productList, allowedTypes);
        LOG("loadAllInappPurchases() - " + allProductIds);
        iabHelper.queryInventoryAsync(allProductIds, new BillingClient.InventoryListener() {
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                // save inventory
                ShopActivity.this.inventory = inventory;
                boolean failed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ? (isFinishing() || isDestroyed())
                        : (isFinishing() || iabHelper == null);
                if (failed || !started) return;

                if (result.isSuccess()) {
                    // update the UI
                    purchases.addAll(inventory.getAllPurchases());

                    for (String id: allProductIds) {
                        SkuDetails skuDetails = inventory.getSkuDetails(id);
                        if (skuDetails != null) {
                            ProductData productData = null;
                            for (ProductData data: productList) {
                                if (data.sku.equals(id)) {
                                    productData = data;
                                    break;
                                }
                            }
                            badges.add(new ProductBadgeData(skuDetails, productData));
                        } else {
                            LOG("... ... message: " + result.message);
                        }
                    }

                    // show all products
                    emptyView.setVisibility(View.GONE);
                    pagerAdapter.badges.addAll(badges);
                    pagerAdapter.notifyDataSetChanged();

                } else {
                    String errorStr = "... - ERROR - Failed to query inventory: " + result;
                    LOG(errorStr);
                    showError(new Error(
                            getString(R.string.google_play_configuration_problem),
                            getString(R.string.google_play_failed_to_query_inventory),
                            result.message,
                            3006));
                }

            }
        }, "inapp");

    }

    /**
     * Keeps each allowed SKU once, in first-occurrence order. For example, entries [A consumable,
     * B subscription, A consumable] with only consumables allowed give [A]; the second A and B are
     * logged as filtered out.
     */
    private static Vector<String> filterProductSkus(List<ProductData> productList, Vector<String> allowedTypes) {
        Vector<String> skuList = new Vector<String>();
        for (ProductData productData: productList) {
            if (allowedTypes.contains(productData.type) && !skuList.contains(productData.sku)) {
                skuList.add(productData.sku);
            } else {
                LOG("filterProducts() - WARNING - filtered out: " + productData);
            }
        }
        return skuList;
    }

    /**
     * Renders one pager page, laying its badges out horizontally with sizes taken from the screen
     * width.
     */
    public static final class ProductFragment extends android.support.v4.app.Fragment {
        private Vector<ProductBadgeData> badges = new Vector<ProductBadgeData>();

        @Override
        public final String toString() { return "ProductFragment@data=" + badges; }

        /**
         * Stores the given vector itself. A fragment the framework recreates through the
         * no-argument constructor starts with an empty list and depends on the saved state
         * instead.
         */
        static ProductFragment newInstance(Vector<ProductBadgeData> badges) {
            ProductFragment fragment = new ProductFragment();
            fragment.badges = badges;
            return fragment;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            LOG("onSaveInstanceState() - " + badges);
            // Each ProductBadgeData writes itself in the field order that its Parcel constructor
            // reads back.
            outState.putParcelableArrayList("data", new java.util.ArrayList<ProductBadgeData>(badges));
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // State is restored only when the list is empty, which is the case for a fragment the
            // framework recreated rather than one built by newInstance.
            if (savedInstanceState != null && savedInstanceState.containsKey("data") && badges.isEmpty()) {
                badges = new Vector<ProductBadgeData>(savedInstanceState.<ProductBadgeData>getParcelableArrayList("data"));
                LOG("... data restored: " + badges);
            }

            ViewGroup mainView = (ViewGroup)inflater.inflate(R.layout.fragment_product, container, false);

            // With a screen width of 1280: badge width ceil(320)=320, height
            // ceil(320*1.46875)=470, edge margin ceil(80)=80, intermediate margin 40. Three badges
            // then take 80+320+40 + 40+320+40 + 40+320+80 = 1280.
            final int badgeWidth = percentOfScreenWidth(0.25);
            final int badgeHeight = (int)Math.ceil(badgeWidth * 1.46875);
            final int edgeMargin = percentOfScreenWidth(0.0625);
            final int intermediateMargin = edgeMargin/2;
            final boolean iabVerifyTestEnabled = getResources().getBoolean(R.bool.cfg_iab_verify_test_enabled);

            for (final ProductBadgeData data: badges) {
                // Inflated without a parent, so the layout params are built and set by hand below
                // before the view is added.
                ViewGroup badgeView = (ViewGroup)inflater.inflate(R.layout.adapter_product_badge, null);
                TextView skuTitleView = (TextView)badgeView.findViewById(R.id.sku_title);
                TextView skuDescriptionView = (TextView)badgeView.findViewById(R.id.sku_description);
                TextView skuInfoView = (TextView)badgeView.findViewById(R.id.sku_price);
                TextView purchaseInfoView = (TextView)badgeView.findViewById(R.id.purchase_info);
                Button verifyBtn = (Button)badgeView.findViewById(R.id.verifyButton);
                Button detailsBtn = (Button)badgeView.findViewById(R.id.detailsButton);
                Button buyNowBtn = (Button)badgeView.findViewById(R.id.buyNowButton);
                ImageView image = (ImageView)badgeView.findViewById(R.id.product_image);

                // setup UI
                skuTitleView.setText(data.title);
                skuDescriptionView.setText(data.description);
                skuInfoView.setText(data.price);
                // The buy button's tag is the sku; onBuyNowClick reads it, and verifyPurchase
                // later finds the button with findViewWithTag.
                buyNowBtn.setTag(data.sku);
                // The verify button stays in its inflated state unless the config flag is on, in
                // which case it becomes visible and carries the sku for onVerifyClick.
                if (iabVerifyTestEnabled) {
                    verifyBtn.setTag(data.sku);
                    verifyBtn.setVisibility(View.VISIBLE);
                }
                // A purchased product gets a disabled button labelled as purchased plus its expiry
                // text; every other product gets an enabled buy button.
                boolean isPurchased = data.productData.isPurchased();
                buyNowBtn.setEnabled(!isPurchased);
                if (isPurchased) {
                    purchaseInfoView.setVisibility(View.VISIBLE);
                    purchaseInfoView.setText(ShopActivity.formatSubscriptionInfo(getActivity(), data.productData.expiryTime));
                    buyNowBtn.setText(getString(R.string.purchased));
                } else {
                    buyNowBtn.setText(getString(R.string.buy_now));
                }
                // The details button appears only for a non-empty URL, and it carries that URL as
                // its tag for onDetailsClick.
                if (!data.productData.detailsUrl.isEmpty()) {
                    detailsBtn.setVisibility(View.VISIBLE);
                    detailsBtn.setTag(data.productData.detailsUrl);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(badgeWidth, badgeHeight);
                // The comparison is by reference. A page with a single badge takes the first
                // branch, so it gets the edge margin on the left and the intermediate margin on
                // the right.
                if (data == badges.firstElement()) {
                    layoutParams.leftMargin = edgeMargin;
                    layoutParams.rightMargin = intermediateMargin;
                } else if (data == badges.lastElement()) {
                    layoutParams.leftMargin = intermediateMargin;
                    layoutParams.rightMargin = edgeMargin;
                } else {
                    layoutParams.leftMargin = intermediateMargin;
                    layoutParams.rightMargin = intermediateMargin;
                }
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                badgeView.setLayoutParams(layoutParams);

                mainView.addView(badgeView);
                String imageUrl = data.productData.imageUrl;
                // Images load only for a non-empty URL; skipMemoryCache keeps Picasso's memory
                // cache out of the load, and a failed load shows the default background.
                if (!imageUrl.isEmpty()) {
                    Picasso.with(getActivity()).load(imageUrl)
                            .skipMemoryCache()
                            .error(R.drawable.default_background)
                            .into(image);
                }
            }
            return mainView;
        }

        /**
         * Rounds up, so any fraction of a pixel becomes a whole pixel; a width of 1000 at 0.0625
         * gives ceil(62.5)=63.
         */
        private static int percentOfScreenWidth(double percent) {
            CellStyleFactory cellStyleFactory = CellStyleFactory.getInstance();
            return (int)Math.ceil(cellStyleFactory.screenWidth * percent);
        }

    }

    /**
     * Splits the shared badge list into pages of three; FragmentStatePagerAdapter builds the
     * fragments and may destroy them as pages move out of range.
     */
    static final class ProductPagerAdapter extends FragmentStatePagerAdapter {
        Vector<ProductBadgeData> badges = new Vector<ProductBadgeData>();

        public ProductPagerAdapter(FragmentManager fm) { super(fm); }

        /**
         * Linear search by sku that returns the first match, or null when no badge has that sku.
         */
        public final ProductBadgeData findBadge(String sku) {
            for (ProductBadgeData data: badges) {
                if (data.sku.equals(sku)) return data;
            }
            return null;
        }

        @Override
        public final int getCount() { return (int)Math .ceil(badges.size()/3.0); }

        /**
         * For position 2, fromIndex is 6 and toIndex is 9; with 7 badges only index 6 qualifies,
         * so the last page holds one badge.
         */
        @Override
        public final Fragment getItem(int position) {
            Vector<ShopActivity.ProductBadgeData> list = new Vector<ProductBadgeData>();
            final int fromIndex = position * 3;
            final int toIndex = fromIndex + 3;
            for (ShopActivity.ProductBadgeData badgeData: badges) {
                // indexOf finds the first element equal to the badge; equals is not overridden, so
                // this is reference identity and yields each badge's own index.
                int index = badges.indexOf(badgeData);
                if (fromIndex <= index && index < toIndex) {
                    list.add(badgeData);
                }
            }
            return ShopActivity.ProductFragment.newInstance(list);
        }
    }

    static class ProductBadgeData implements Parcelable {
        public ProductBadgeData() {}
        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one without
         * the other corrupts restored badges.
         */
        public ProductBadgeData(Parcel source) {
            sku = source.readString();
            title = source.readString();
            price = source.readString();
            description = source.readString();
            productData = source.readParcelable(ProductData.class.getClassLoader());
        }
        @Override
        public int describeContents() { return 0; }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sku);
            dest.writeString(title);
            dest.writeString(price);
            dest.writeString(description);
            dest.writeParcelable(productData, flags);
        }
        /**
         * The framework looks up this static field when getParcelableArrayList rebuilds the badges
         * on restore.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public ProductBadgeData createFromParcel(Parcel in) { return new ProductBadgeData(in); }
            @Override
            public ProductBadgeData[] newArray(int size) { return new ProductBadgeData[size]; }
        };

        /**
         * The display strings come from the store's SkuDetails, while the purchase state, expiry
         * time, image and details URL come from the app's ProductData.
         */
        public ProductBadgeData(SkuDetails details, ProductData productData) {
            this.sku = details.sku;
            this.title = details.title;
            this.price = details.price;
            this.description = details.description;
            this.productData = productData;
        }

        @Override
        public String toString() { return "ProductBadgeData@sku=" + sku; }

        private String sku;
        private String title;
        private String price;
        private String description;

        /**
         * Package-visible so that verifyPurchase and retryUpdateUserInfo can swap in the
         * provider's latest entry after an authorized purchase.
         */
        ProductData productData;
    }

    // UI
    public void onBuyNowClick(View view) {
        LOG("onBuyNowClick() - " + view.getTag());
        // The sku is the tag that ProductFragment set on the buy button.
        String sku = (String)view.getTag();

        // Takes the first adapter badge whose sku matches; compareTo returning 0 is the same test
        // as equals for strings.
        ProductData productData = null;
        for (ProductBadgeData badgeData: pagerAdapter.badges) {
            if (badgeData.sku.compareTo(sku) == 0) {
                productData = badgeData.productData;
                break;
            }
        }

        // Subscriptions launch with the "subs" item type, consumables and non-renewing
        // subscriptions go through launchInappPurchase with "inapp", and any other type does
        // nothing and leaves purchaseInProgress unchanged.
        String productType = productData.type;
        if (productType.equals("type_auto_renewable_subscription")) {
            purchaseInProgress = true;
            iabHelper.launchPurchaseFlow(this, sku, createPurchaseListener(sku), createDeveloperPayload(), "subs");
        } else if (productType.equals("type_consumable") || productType.equals("type_non_renewing_subscription")) {
            launchInappPurchase(sku);
        }
    }

    /**
     * Opens the URL stored in the details button's tag in SimpleWebViewActivity, passed under the
     * "url" extra and started with FLAG_ACTIVITY_NEW_TASK.
     */
    public void onDetailsClick(View view) {
        LOG("onDetailsClick() - " + view.getTag());
        String url = (String)view.getTag();
        Intent intent = new Intent(this, SimpleWebViewActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the first recorded purchase for this sku through the same server verification as a new
     * purchase; nothing happens if no recorded purchase matches.
     */
    public void onVerifyClick(View view) {
        LOG("onVerifyClick() - " + view.getTag());
        String sku = (String)view.getTag();
        for (Purchase purchase: purchases) {
            if (purchase.sku.compareTo(sku) == 0) {
                LOG("... Purchase: " + purchase);
                verifyPurchase(purchase);
                break;
            }
        }

    }

    /**
     * Also used to buy again after consuming an owned item, and that is why it sets
     * purchaseInProgress again itself.
     */
    private void launchInappPurchase(String sku) {
        purchaseInProgress = true;
        iabHelper.launchPurchaseFlow(ShopActivity.this, sku, createPurchaseListener(sku), createDeveloperPayload(), "inapp");
    }

    /**
     * Captures the sku so the response 7 path can consume that product's owned purchase and
     * relaunch the same purchase.
     */
    private BillingClient.PurchaseListener createPurchaseListener(final String sku) {
        return new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase info) {
                LOG("onIabPurchaseFinished() - " + result + ", " + info);
                if (result.isSuccess()) {
                    // start synchronization
                    verifyPurchase(info);

                } else {
                    String errorStr = "... - ERROR -  failed: " + result.message;
                    LOG(errorStr);
                    // Clearing the flag lets the back button work again after any failed flow.
                    purchaseInProgress = false;
                    emptyView.setVisibility(View.GONE);
                    // Response -1005 ends quietly with no dialog, response 7 triggers
                    // consume-then-retry, and every other response shows a purchase error.
                    switch (result.response) {
                        case -1005:
                            // no error dialog for this response
                            break;
                        case 7:
                            // Without a saved in-app inventory there is nothing to consume, so
                            // this branch ends with no dialog and purchaseInProgress already
                            // cleared.
                            if (inventory == null) {
                                // error; cannot find inventory
                            } else {
                                // consume the item before attempting another purchase
                                LOG("... consuming " + sku + " before re-purchase");
                                iabHelper.consumeAsync(inventory.purchaseMap.get(sku), new BillingClient.ConsumeListener() {
                                    public void onConsumeFinished(Purchase item, BillingResult itemResult) {
                                        LOG("onConsumeFinished() - " + item);
                                        // The sku is removed from the map whatever the consume
                                        // result, so a later response 7 finds no entry left there.
                                        if (inventory.purchaseMap.containsKey(sku)) inventory.purchaseMap.remove(sku);
                                        if (itemResult.isSuccess()) {
                                            // A successful consume relaunches the in-app purchase,
                                            // and that sets purchaseInProgress again.
                                            launchInappPurchase(sku);
                                        } else {
                                            // error; consumption error
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    emptyView.setVisibility(View.GONE);
                                                    SimpleDialog.SimpleOptions options = new SimpleDialog.SimpleOptions();
                                                    options.header = getResources().getString(R.string.google_play_unavailable);
                                                    options.body = getResources().getString(R.string.activation_network_error);
                                                    options.size = 0;
                                                    SimpleDialog dialog = options.createDialog();
                                                    dialog.show(getSupportFragmentManager(), "com.eldelin.fuugo.core.tag.simple.dialog");
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            break;
                        default:
                            showError(new Error(
                                    getString(R.string.google_play_configuration_problem),
                                    getString(R.string.google_play_failed_to_purchase),
                                    result.message,
                                    3006));
                    }

                }

            }
        };
    }

    private String createDeveloperPayload() {
        final CoreApplication application = (MobileApplication)getApplication();
        ProductProvider productProvider = application.authConfig.provider;
        return productProvider.getName() + "@" + getPackageName();
    }

    /**
     * Shows a modal progress dialog and sends the purchase to the server with a GET URL. A network
     * success is validated and authorized; a network failure hands the same URL to
     * retryUpdateUserInfo.
     */
    private void verifyPurchase(final Purchase purchase) {
        LOG("synchronize() - " + purchase);
        purchaseInProgress = true;
        // show progress
        int title = R.string.please_wait;
        int message = R.string.verifying;
        String header = getResources().getString(title);
        String body = getResources().getString(message);
        // On API 11 and later the dialog uses the Holo dark theme constructor; older versions use
        // the default one.
        progressDialog = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                ? new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK)
                : new ProgressDialog(this);

        // The user cannot cancel or dismiss the dialog while verification runs; only
        // dismissProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(header);
        progressDialog.setMessage(body);
        progressDialog.show();
        final CoreApplication application = (MobileApplication)getApplication();
        ProductProvider productProvider = application.authConfig.provider;
        LoginKey loginKey = application.authConfig.loginKey;
        String authId = productProvider.getDeviceId();

        // Produces updateUserInfoUrl?package=P&sku=S&payload=X&token=T&auth_id=D, then the
        // credential pairs, then &type=..&order_id=..&v=..&json=true; values are appended as they
        // are.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(loginKey.updateUserInfoUrl);
        stringBuffer.append("?package=" + getPackageName());
        stringBuffer.append("&sku=" + purchase.sku);
        stringBuffer.append("&payload=" + purchase.payload);
        stringBuffer.append("&token=" + purchase.token);
        stringBuffer.append("&auth_id=" + authId);
        MobileApplication myApplication = (MobileApplication)getApplication();
        Vector<Pair<String, String>> params = myApplication.getCredentials();
        appendParams(params, stringBuffer);

        // append product type and order_id
        ProductData myProductData = pagerAdapter.findBadge(purchase.sku).productData;

        stringBuffer.append("&type=" + myProductData.type);
        stringBuffer.append("&order_id=" + purchase.orderId);
        stringBuffer.append("&v=" + CsmRequest.getVersion());
        stringBuffer.append("&json=" + true);

        final String finalUrl = stringBuffer.toString();
        HttpRequest request = new HttpRequest(finalUrl);
        request.execute(new HttpResponse.RequestListener() {
            @Override
            public void onFinished(HttpResponse response, boolean isSuccess) {
                // Unlike the inventory callbacks, this checks only that the activity is still
                // alive, not that it has started, so a response that arrives while stopped is
                // still handled.
                boolean failed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ? (isFinishing() || isDestroyed())
                        : (isFinishing() || iabHelper == null);
                if (failed) return;

                if (isSuccess) { // network OK
                    String responseStr = response.body;
                    // A body that fails validation is a server-side failure, so the progress
                    // dialog is closed and the parsed error is shown with no retry.
                    if (!validateResponse(responseStr)) { // server error
                        // dismiss progress dialog
                        dismissProgress();
                        Error error = parseServerError(responseStr);
                        showError(error);
                        return;
                    }

                    // dismiss progress dialog
                    dismissProgress();

                    // The product provider decides from the response body whether the purchase is
                    // authorized.
                    boolean isAuthorized = application.authConfig.provider.isAuthorized(ShopActivity.this, responseStr);
                    if (isAuthorized) {
                        // mark activation completed
                        purchaseCompleted = true;
                    }
                    if (isAuthorized) {
                        // consume
                        ProductData productData = pagerAdapter.findBadge(purchase.sku).productData;
                        // Only non-subscription products are consumed after authorization;
                        // subscription purchases are left as they are.
                        if (!productData.type.equals("type_auto_renewable_subscription")) {
                            iabHelper.consumeAsync(purchase, new BillingClient.ConsumeListener() {
                                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                    LOG("onConsumeFinished() - " + purchase);
                                }

                            });
                        }

                        // update price and purchase info
                        final String sku = purchase.sku;
                        // The button is found only if its page's views currently exist in the
                        // pager; otherwise the refresh below is skipped, and the badge keeps its
                        // old data.
                        Button buyBtn = (Button)pager.findViewWithTag(sku);
                        if (buyBtn != null) {
                            CoreApplication application = (MobileApplication)getApplication();
                            ProductProvider productProvider = application.authConfig.provider;
                            ProductData newProductData = null;
                            List<ProductData> productList = productProvider.getProductList();
                            for (ProductData pd: productList) {
                                if (pd.sku.equals(sku)) {
                                    newProductData = pd;
                                    break;
                                }
                            }
                            if (newProductData != null) {
                                boolean isPurchased = newProductData.isPurchased();
                                // Replacing the badge's data means a page rebuilt later shows the
                                // new purchase state.
                                pagerAdapter.findBadge(sku).productData = newProductData;
                                buyBtn.setEnabled(!isPurchased);
                                if (isPurchased) {
                                    buyBtn.setText(getString(R.string.purchased));
                                } else {
                                    buyBtn.setText(getString(R.string.buy_now));
                                }
                                ViewGroup parent = (ViewGroup)buyBtn.getParent();
                                TextView purchaseInfo = (TextView)parent.findViewById(R.id.purchase_info);
                                // The purchase info line is shown with the new expiry whether or
                                // not the refreshed product reports itself as purchased.
                                purchaseInfo.setVisibility(View.VISIBLE);
                                purchaseInfo.setText(ShopActivity.formatSubscriptionInfo(ShopActivity.this, newProductData.expiryTime));
                            }
                        }
                    }

                    // activation finished
                    purchaseInProgress = false;

                } else {
                    // A network-level failure keeps the progress dialog open and resends the same
                    // URL.
                    retryUpdateUserInfo(finalUrl, purchase);
                }

            }

        });

    }

    /**
     * Appends each pair as &first=second in vector order; an empty vector adds nothing.
     */
    private static void appendParams(Vector<Pair<String, String>> params, StringBuffer stringBuffer) {
        for (Pair<String, String> param: params) {
            stringBuffer.append('&');
            stringBuffer.append(param.first);
            stringBuffer.append('=');
            stringBuffer.append(param.second);
        }

    }

    /**
     * A body counts as valid unless its "status" contains "error" or it has an "error" key; a body
     * that is not JSON also gives false. For example {"status":"ok"} passes and
     * {"status":"server_error"} fails.
     */
    static boolean validateResponse(String responseStr) {
        boolean isValid = false;
        try {
            JSONObject json = new JSONObject(responseStr);
            if (json.has("status") && json.getString("status").contains("error")) {
                LOG("validateResponse() - ERROR - operation failed: " + json.toString());
            } else if (json.has("error")) {
                LOG("validateResponse() - ERROR - operation failed: " + json.toString());
            } else {
                isValid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isValid;
    }

    /**
     * A JSON body with a "description" gives error 3003 carrying that text; any other body,
     * including JSON without "description", falls into the catch and gives 3004 carrying the raw
     * body.
     */
    static Error parseServerError(String responseStr) {
        Error error;
        try {
            JSONObject json = new JSONObject(responseStr);
            String description = json.getString("description");
            error = new Error(
                    "Failed to verify purchase",
                    "Server failure",
                    description,
                    3003);
        } catch (JSONException e1) {
            error = new Error(
                    "Failed to verify purchase",
                    "Server failure",
                    responseStr,
                    3004);
        }
        return error;
    }

    /**
     * expiryTime is read as milliseconds since the epoch through Date(long); the result is the
     * "subscribed" line, a newline, and the "expires" format filled in with the formatted date.
     */
    static String formatSubscriptionInfo(Context context, long expiryTime) {
        Date expirationDate = new Date(expiryTime);
        String subscriptionInfo = context.getResources().getString(R.string.subscribed) + "\n";
        subscriptionInfo += String.format(context.getResources().getString(R.string.expires),
                TimeFormat.format(expirationDate));
        return subscriptionInfo;
    }

	/**
	 * retryCount starts at 1 and goes up before each request, and a failed request retries while
	 * the count is at most 10. Retry n logs n/10 and raises the count to n+1, so retry 10 leaves
	 * 11, and a further failure gives up after ten retries.
	 */
	private void retryUpdateUserInfo(final String url, final Purchase purchase) {
		LOG("retryUpdateUserInfo() - retry: " + retryCount + "/10");
		
		retryCount++;
		
		final CoreApplication application = (MobileApplication)getApplication();
		HttpRequest request = new HttpRequest(url);
		request.execute(new HttpResponse.RequestListener() {
			@Override
			public void onFinished(HttpResponse response, boolean isSuccess) {
                boolean failed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        ? (isFinishing() || isDestroyed())
                        : (isFinishing() || iabHelper == null);
                if (failed) return;
				
				// A network success gets the same validation, authorization, consume and button
				// refresh as in verifyPurchase.
				if (isSuccess) { // network OK
					String responseStr = response.body;
					if (!validateResponse(responseStr)) { // server error
						// dismiss progress dialog
						dismissProgress();
						Error error = parseServerError(responseStr);
						showError(error);
						return;
					}	
					
					// dismiss progress dialog
					dismissProgress();
										
					boolean isAuthorized = application.authConfig.provider.isAuthorized(ShopActivity.this, responseStr);
					if (isAuthorized) {
						// mark activation completed
						purchaseCompleted = true;
					} 
					if (isAuthorized) {
		            	// consume
		                final ProductData productData = pagerAdapter.findBadge(purchase.sku).productData;
		                if (!productData.type.equals("type_auto_renewable_subscription")) {
		                    iabHelper.consumeAsync(purchase, new BillingClient.ConsumeListener() {
		                        public void onConsumeFinished(Purchase purchase, BillingResult result) {
		                            LOG("onConsumeFinished() - " + purchase);
		                        }
		
		                    });
		                }

                        // update price and purchase info
                        final String sku = purchase.sku;
                        Button buyBtn = (Button)pager.findViewWithTag(sku);
                        if (buyBtn != null) {
                            CoreApplication application = (MobileApplication)getApplication();
                            ProductProvider productProvider = application.authConfig.provider;
                            ProductData newProductData = null;
                            List<ProductData> productList = productProvider.getProductList();
                            for (ProductData pd: productList) {
                                if (pd.sku.equals(sku)) {
                                    newProductData = pd;
                                    break;
                                }
                            }
                            if (newProductData != null) {
                                boolean isPurchased = newProductData.isPurchased();
                                pagerAdapter.findBadge(sku).productData = newProductData;
                                buyBtn.setEnabled(!isPurchased);
                                if (isPurchased) {
                                    buyBtn.setText(getString(R.string.purchased));
                                } else {
                                    buyBtn.setText(getString(R.string.buy_now));
                                }
                                ViewGroup parent = (ViewGroup)buyBtn.getParent();
                                TextView purchaseInfo = (TextView)parent.findViewById(R.id.purchase_info);
                                purchaseInfo.setVisibility(View.VISIBLE);
                                purchaseInfo.setText(ShopActivity.formatSubscriptionInfo(ShopActivity.this, newProductData.expiryTime));
                            }
                        }
					}
					
					// activation finished
					purchaseInProgress = false;
					
                } else {
					// The URL and purchase are passed on unchanged, so every retry repeats the
					// identical request.
					if (retryCount <= 10) {
						retryUpdateUserInfo(url, purchase);
						
					} else {					
						LOG("onFinished() - ERROR - give up: " + response.describe());
						
						// dismiss progress dialog
						dismissProgress();
	
						// report network failure
						Error error = parseServerError(response.errorBody);
						showError(error);
					}
				}
				
			}

        });
		
	}
	/**
	 * One counter for the whole activity instance, shared by every verification it runs.
	 */
	int retryCount = 1;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG("onActivityResult() - " + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The billing client is disposed and then nulled, and the liveness checks treat that null
        // as the destroyed signal on versions before API 17.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;

        dismissProgress();
    }
    
    @Override
    public void onBackPressed() {
    	// back button is disabled while purchasing
    	if (purchaseInProgress) {
    		return;
    	}
    	
    	// Both branches return the caller's address reference extra unchanged if the intent had
    	// one; only the result code differs, OK after any authorized purchase and CANCELED
    	// otherwise.
    	if (purchaseCompleted) { // activation suceeded
    		Intent data = new Intent();
    		if (getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.ref")) {
    			data.putExtra("com.eldelin.fuugo.core.extras.id.data.address.ref", (Parcelable)getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.ref"));
    		}
    		setResult(RESULT_OK, data);
    		finish();
    	} else { // back button
    		Intent data = new Intent();
    		if (getIntent().hasExtra("com.eldelin.fuugo.core.extras.id.data.address.ref")) {
    			data.putExtra("com.eldelin.fuugo.core.extras.id.data.address.ref", (Parcelable)getIntent().getExtras().getParcelable("com.eldelin.fuugo.core.extras.id.data.address.ref"));
    		}
    		setResult(RESULT_CANCELED, data);
    		finish();
    	}
    }


    final void dismissProgress() {
        // Closes only the latest progress dialog, and does nothing if verification never ran.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Posts to the main handler, clears purchaseInProgress, hides the empty view and adds an
     * ErrorDialog under a fixed tag. Accept and reject both look the dialog up by that tag and
     * remove it, allowing state loss so removal works after the state is saved.
     */
    private void showError(final Error error) {
        handler.post(new Runnable() {
            public void run() {
                purchaseInProgress = false;
                emptyView.setVisibility(View.GONE);

                final ErrorDialog dialog = ErrorDialog.newErrorDialog(error);
                dialog.listener = new AlertDialogListener() {
                    @Override
                    public void onAccept() {
                        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

                        ErrorDialog errorDialog = (ErrorDialog)fragmentManager.findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog");
                        transaction.remove(errorDialog);
                        transaction.commitAllowingStateLoss();
                    }

                    @Override
                    public void onReject() {
                        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

                        ErrorDialog errorDialog = (ErrorDialog)fragmentManager.findFragmentByTag("com.eldelin.fuugo.core.tag.error.dialog");
                        transaction.remove(errorDialog);
                        transaction.commitAllowingStateLoss();
                    }
                };

                android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, "com.eldelin.fuugo.core.tag.error.dialog");
                transaction.commit();

            }

        });

    }

}
