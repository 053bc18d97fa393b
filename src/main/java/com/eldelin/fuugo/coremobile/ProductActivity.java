/*
 * Shows one product's details (title, poster, description, price, location and, for timed items, a
 * formatted expiry date) and picks which action buttons to show from the app's auth configuration
 * and an authorization result. Once the app is ready, onStartupComplete builds a ContentLoader
 * with the home-screen sections, and onResumeComplete asks it to resolve the intent's data
 * address. The loader answers through onContentReady, which stores the item, sizes the poster to
 * 2:3 with a one-shot layout listener before Picasso loads it, and for timed items either logs in
 * first through CsmRequest or goes straight to showAccessState. The share and action button
 * handlers then work on the stored product.
 */
package com.eldelin.fuugo.coremobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.account.AuthManager;
import com.eldelin.fuugo.core.account.CsmRequest;
import com.eldelin.fuugo.core.ui.metric.MetricFactory;
import com.eldelin.fuugo.core.utils.ContentLoader;
import com.eldelin.fuugo.core.utils.DataAddress;
import com.eldelin.fuugo.core.utils.ShareText;
import com.eldelin.fuugo.model.sections.Section;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.TimedItem;
import com.eldelin.fuugo.homescreen.loader.HomeScreenLoader;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.TimeFormat;
import com.squareup.picasso.Picasso;

/**
 * Implements ContentLoader.ContentListener so the loader created in onStartupComplete can hand
 * back the resolved item through onContentReady.
 */
public class ProductActivity extends CastPlayerActivity implements ContentLoader.ContentListener {

    private TextView titleText;
    private TextView locationText;
    private TextView onAirText;
    private TextView priceText;
    private TextView descriptionText;
    private Button registerNowButton;
    private Button loginNowButton;
    private Button buyNowButton;
    private Button watchNowButton;
    private Button unknownAgeButton;
    private Button accessRestrictedButton;
    /**
     * Measured and resized by PosterSizeListener, then filled by showEpgMiniDialog.
     */
    ImageView posterImage;
    /**
     * Stays null until onStartupComplete runs. If onResumeComplete runs first, the exception from
     * calling it is caught there and shown as error 3025.
     */
    private ContentLoader presenter = null;
    /**
     * Set only in onContentReady. The share handlers check it for null, while showEpgMiniDialog
     * and onWatchNowButtonClick expect it to be set already.
     */
    private Item product;
    boolean posterSized = false; // set once the poster has been given its 2:3 size

    /**
     * Override onCreate() to build the view based on the activity layout
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        validateIntentAddress();

        setContentView(R.layout.activity_product);

        titleText = (TextView)findViewById(R.id.movie_title);
        posterImage = (ImageView)findViewById(R.id.movie_poster);
        locationText = (TextView)findViewById(R.id.product_location_text);
        onAirText = (TextView)findViewById(R.id.product_onair_text);
        priceText = (TextView)findViewById(R.id.movie_price);
        descriptionText = (TextView)findViewById(R.id.movie_description);

        registerNowButton = (Button)findViewById(R.id.button_register_now);
        loginNowButton = (Button)findViewById(R.id.button_login_now);
        buyNowButton = (Button)findViewById(R.id.button_buy_now);
        watchNowButton = (Button)findViewById(R.id.button_watch_now);
        unknownAgeButton = (Button)findViewById(R.id.button_unknown_age);
        accessRestrictedButton = (Button)findViewById(R.id.button_access_restricted);

        // The three share buttons are made visible only when the config flag is true; otherwise
        // they keep the visibility the layout gives them.
        if (getResources().getBoolean(R.bool.cfg_sharing_enabled)) {
            findViewById(R.id.button_twitter).setVisibility(View.VISIBLE);
            findViewById(R.id.button_facebook).setVisibility(View.VISIBLE);
            findViewById(R.id.button_share_chooser).setVisibility(View.VISIBLE);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        // A missing header extra gives an empty action bar title rather than null.
        String headerText = getIntent().getStringExtra("com.eldelin.fuugo.core.extras.id.header.text");
            setActionBarTitle(headerText != null ? "" + headerText : "");
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        // onStartupComplete runs here only if isAppReady() is already true, and this happens
        // before the mini controller is set up.
        if (isAppReady()) {
            onStartupComplete();
        }
        setupMiniController();
    }

    @Override
    protected final void onStartupComplete() {
        super.onStartupComplete();
        // A new loader is made on each startup completion, and its listener is set before the
        // sections are assigned.
        presenter = new ContentLoader();
        presenter.listener = this;
            try {
                // If loading the home-screen items throws, the sections stay unset and an error
                // 3025 dialog is shown, but the presenter has already been created.
                presenter.sections = ((MobileApplication)getApplication()).getHomeScreenItems();
            } catch (HomeScreenLoader.LoaderException e) {
                e.printStackTrace();
                showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3025));
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_player, menu);
        // The player menu is inflated first so that the inherited configureOptionsMenu can adjust
        // its items.
        configureOptionsMenu(menu);
        return true;
    }

    /**
     * trigger loading when activity becomes interactive
     */
    @Override
    public void onStart() {
        super.onStart();
        // Uses the same ready check as onCreate. Because it runs on every start, coming back to
        // this screen resolves the content again.
        if (this.isAppReady()) {
            onResumeComplete();
        }
    }

    @Override
    protected final void onResumeComplete() {
        super.onResumeComplete();
        // Any failure while resolving is caught, printed and shown as error 3025, as a failed load.
        try {
            DataAddress address = getDataAddress();
            presenter.resolveContent(address);
        } catch (Exception e) {
            new StringBuilder("doStart() -  WARNING - unable to resolve content: ").append(getIntent()).append(", ").append(getIntent().getExtras());
            e.printStackTrace();
            showErrorDialogWithError(new Error(getResources().getString(R.string.failed_to_load_data), 3025));
        }
    }


    /**
     * load image with Picasso library
     */
    final void showEpgMiniDialog() {
        final String posterUrl = product.getImageUrl(Item.ImageType.POSTER_LARGE);
        // An empty URL skips the network and shows the default background at once.
        if (posterUrl.length() > 0) {
            // posted so that the poster's measured size is used for resizing
                posterImage.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Center-crops and resizes to the poster's measured size at the time the
                        // posted task runs, bypasses the memory cache, and falls back to the
                        // default background if the load fails.
                        Picasso.with(ProductActivity.this).load(posterUrl).centerCrop().resize(posterImage.getMeasuredWidth(), posterImage.getMeasuredHeight()).skipMemoryCache().error(R.drawable.default_background).into(posterImage);
                    }
                });
        } else {
            posterImage.setImageResource(R.drawable.default_background);
        }
    }

    /**
     * Called by Register button
     */
    public void onRegisterNowButtonClick(View v) {
        openLogin();
    }

    /**
     * Called by Login button
     */
    public void onLoginNowButtonClick(View v) {
        openLogin();
    }

    /**
     * Called by BuyNow button
     */
    public void onBuyNowButtonClick(View v) {
        DataAddress address = getDataAddress();
        // Buy Now contacts nothing itself. It hands SUBSCRIPTION_REQUIRED, the current data
        // address and 0 to the inherited onPostAuthorization.
        onPostAuthorization(AuthorizationResult.SUBSCRIPTION_REQUIRED, address, 0);
    }

    /**
     * Called by WatchNow button
     */
    public void onWatchNowButtonClick(View v) {
        DataAddress address = getDataAddress();
        // Passes a deeplink copy of the product's config, made by ActivityRouter, together with
        // the address to the inherited openPlayer.
        openPlayer(ActivityRouter.copyConfigForDeeplink(product), address);
    }

    /**
     * Called by AgeUnknown button
     */
    public void onUnknownAgeButtonClick(View v) {
        showAgeVerifyDialog();
    }
    
    /**
     * Called by AccessRestricted button
     */
    public void onAccessRestrictedButtonClick(View v) {
        showAgeLimitedDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter is null if startup never completed, so it is stopped only when it exists.
        if (presenter != null) {
            presenter.stop();
        }
    }

    /**
     * The per-item callback takes no action; the screen is filled only from onContentReady.
     */
    @Override
    public final void onContent(Item item) { }

    @Override
    public final void onError(String s) {

    }

    @Override
    public final void onContentReady(Item data) {
        // Initialize the data object
        product = data;

        // size the poster first, or load it right away if already sized
        if (!ProductActivity.this.posterSized) {
            final ViewTreeObserver observer = ProductActivity.this.posterImage.getViewTreeObserver();
            // If the observer is no longer alive, no listener is added, so the poster is neither
            // sized nor loaded for this item.
            if (observer.isAlive())
                observer.addOnGlobalLayoutListener(new PosterSizeListener(this));
        }
        else
            showEpgMiniDialog();

        titleText.setText(product.getMetadata(Item.MetadataKey.TITLE));
        // The description is rendered as HTML, so markup in the metadata becomes styled text.
        descriptionText.setText(Html.fromHtml(product.getMetadata(Item.MetadataKey.DESCRIPTION)));
        priceText.setText(this.product.getMetadata(Item.MetadataKey.PRICE));
        locationText.setText(product.getMetadata(Item.MetadataKey.LOCATION));

        // Only timed items fill the on-air field, and they fill it with the expiry date. Other
        // items leave the layout's text in place.
        if (product instanceof TimedItem) {
            String onAirDate = TimeFormat.format(((TimedItem)product).getExpiryDate());
            onAirText.setText(onAirDate);
        }

        if (data instanceof TimedItem) {
            final TimedItem timedItem = (TimedItem)data;
            MobileApplication application = (MobileApplication) getApplication();
            final AuthManager config = application.authConfig;

            // With a provider that is enabled and requires login, a login request runs first and
            // LoginResultCallback calls showAccessState only on success. In every other case
            // showAccessState runs directly.
            if (config.provider.isEnabled()) {
                if (config.provider.requiresLogin()) {
                    String loginUrl = CsmRequest.buildLoginUrl(application.authConfig, application.getCredentials());
                    (new CsmRequest()).send(this, application.authConfig, loginUrl, new LoginResultCallback(this, timedItem));
                } else
                    showAccessState(timedItem);
            } else
                showAccessState(timedItem);

        } else {
            new StringBuilder("onDataAvailable() - ERROR - unexpected data: ").append(data);
        }


    }

    /**
     * Hides the four main buttons, then shows at most one of them, or one of the age buttons,
     * which are not reset here. An item that is not protected, or any auth type other than
     * PAYWALL, leaves everything hidden. With a disabled provider the register button is shown;
     * with an enabled provider that needs no login, the login button is shown; otherwise
     * authorization runs asynchronously.
     */
    void showAccessState(final TimedItem timedItem) {
        registerNowButton.setVisibility(View.GONE);
        loginNowButton.setVisibility(View.GONE);
        buyNowButton.setVisibility(View.GONE);
        watchNowButton.setVisibility(View.GONE);

        final MobileApplication application = (MobileApplication) getApplication();
        final AuthManager config = application.authConfig;

        if (config.authType == AuthManager.AuthType.PAYWALL && timedItem.isProtected()) {
            if (config.provider.isEnabled())
                if (config.provider.requiresLogin()) {
                    application.authorizer.authorize(timedItem, new AuthorizationCallback() {
                        @Override
                        public final void onResult(AuthorizationResult status) {
                            new StringBuilder("... status: ").append(status);
                            // These statuses count as holding a ticket, so the price text changes.
                            // Watch Now appears only if the item is accessible or its recording is
                            // ready and no purchase is needed. For example, SUBSCRIBED, not
                            // accessible and purchase not required leaves no button at all, while
                            // purchase required falls through to the buy button.
                            if (status == AuthorizationResult.SUBSCRIBED
                                    || status == AuthorizationResult.AGE_VERIFICATION_REQUIRED
                                    || status == AuthorizationResult.AGE_VERIFICATION_BLOCKED
                                    || status == AuthorizationResult.APP_UPDATE_REQUIRED
                                    || status == AuthorizationResult.GEO_BLOCKED
                                    ) {
                                priceText.setText(getString(R.string.you_have_a_ticket));
                                new StringBuilder("... is accessible: ").append(timedItem.isAccessible()).append(", recording ready: ").append(timedItem.isRecordingReady());

                                if (timedItem.isAccessible() || timedItem.isRecordingReady()) {
                                    if (!timedItem.isPurchaseRequired()) {
                                        watchNowButton.setVisibility(View.VISIBLE);
                                        return;
                                    }
                                }

                                if (!timedItem.isPurchaseRequired())
                                    return;

                            } else if (status != AuthorizationResult.SUBSCRIPTION_REQUIRED) {
                                if (status == AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE) {
                                    unknownAgeButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                                if (status == AuthorizationResult.AGE_VERIFICATION_RESTRICTED) {
                                    accessRestrictedButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }

                            // The buy button is always made visible here. It is enabled only when
                            // the item is purchasable now; future-purchasable and ended states
                            // show their own text with the button disabled.
                            String buttonText;
                            if (timedItem.isPurchasableInFuture()) {
                                buttonText = getString(R.string.purchasable_in_future);
                                buyNowButton.setEnabled(false);
                            } else if (timedItem.isPurchasable()) {
                                buttonText = getString(R.string.buy_now);
                                buyNowButton.setEnabled(true);
                            } else {
                                buttonText = getString(R.string.purchase_period_has_ended);
                                buyNowButton.setEnabled(false);
                            }
                            buyNowButton.setText(buttonText);
                            buyNowButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    loginNowButton.setVisibility(View.VISIBLE);
                    return;
                }

            else {
                registerNowButton.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    @Override
    public final void onContent(Section section) {

    }

    public void onTwitterClick(View v) {
        if (product != null) {
            // Twitter and the chooser share the product's share text, while Facebook in
            // onFacebookClick shares its share link; each does nothing before a product has
            // loaded.
            shareTwitter(getResources().getString(R.string.sharing_default_subject), ShareText.getShareText(this, this.product));
        }
    }

    public void onFacebookClick(View v) {
        if (product != null) {
            shareFacebook(getResources().getString(R.string.sharing_default_subject), ShareText.getShareLink(this, this.product));
        }
    }

    public void onChooserClick(View v) {
        if (product != null) {
            shareText(getResources().getString(R.string.sharing_default_subject), ShareText.getShareText(this, this.product));
        }
    }

    private static final class PosterSizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final ProductActivity activity;

        PosterSizeListener(ProductActivity activity) {
            this.activity = activity;
        }

        @Override
        @TargetApi(value = 16)
        public final void onGlobalLayout() {
            // The listener removes itself on the first layout so it runs once. API 16 and later
            // use removeOnGlobalLayoutListener, and older versions use the older
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                activity.posterImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                activity.posterImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            int h = activity.posterImage.getMeasuredHeight();
            // The height is kept as measured, and the width is derived from it for a 2:3 aspect
            // through MetricFactory.
            int w = MetricFactory.widthForAspect(2, 3, h);
            activity.posterImage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            // The new layout params are set before the load is posted, and the posted Picasso call
            // reads the poster's measured size only when it runs.
            activity.showEpgMiniDialog();
            // Once this is set, later onContentReady calls skip the listener and load the poster
            // directly.
            activity.posterSized = true;
        }
    }

    private static final class LoginResultCallback implements CsmRequest.AccountCreationCallback {
        final ProductActivity activity;
        final TimedItem timedItem;

        LoginResultCallback(ProductActivity activity, TimedItem timedItem) {
            this.activity = activity;
            this.timedItem = timedItem;
        }

        @Override
        public final void onSuccess() {
            // After a successful login, the buttons are chosen as for a provider without login; on
            // error, no button state changes.
            activity.showAccessState(timedItem);
        }

        @Override
        public final void onError(Error error) {
            new StringBuilder("onError() - ERROR - ").append(error);
        }
    }
}
