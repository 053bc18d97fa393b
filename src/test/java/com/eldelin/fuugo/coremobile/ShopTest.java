/*
 * Exercises the shop screen against the billing service class registered for the shop's bind
 * intent and against the CSM data of the local backend. billingService registers the service's
 * binder for the bind intent and returns its interface. paidMode swaps the CSM's publisher key for
 * a fresh RSA public key and gives the private half to the service, so purchases complete with a
 * matching signature. unpaid restores both after every test. Tests reach the shop through the
 * settings or a product page, then read product badges by SKU tag, error dialog arguments and the
 * shop's purchase flags and result.
 */
package com.eldelin.fuugo.coremobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.eldelin.fuugo.core.utils.DataAddress;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.Backend;
import stubs.backend.Csm;

/** The shop: products of the account, bought through the billing service and verified with the CSM. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
	/**
	 * Action of the intent the shop binds with, registered below together with the package it
	 * targets.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static final String ERROR = "com.eldelin.fuugo.core.tag.error.dialog";
	static final String DIALOG = "com.eldelin.fuugo.core.tag.simple.dialog";
	/**
	 * The CSM values paidMode overwrites, kept so unpaid can put them back; both stay null in
	 * tests that never call paidMode.
	 */
	String savedKey, savedUsers;

	/** The billing service stand-in, handed over for the shop's bind intent (Robolectric starts no service on bindService) */
	static IInAppBillingService billingService() {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingService service = Robolectric.setupService(InAppBillingService.class);
		// Robolectric starts no service on bindService, so a binder of an already set-up service
		// is registered for the intent; the returned interface lets a test query purchases
		// directly.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName(app, InAppBillingService.class), service.onBind(null));
		return IInAppBillingService.Stub.asInterface(service.onBind(null));
	}

	static JSONObject csmData() throws Exception {
		// Reads the private static data of Csm by reflection; the object returned is the field's
		// own value, so puts on it change the Csm's data for later calls.
		Field field = Csm.class.getDeclaredField("data");
		field.setAccessible(true);
		return (JSONObject) field.get(null);
	}

	/** Test-only paid mode: the service completes purchases, signed with a key whose public half the CSM hands the app */
	void paidMode() throws Exception {
		Backend.start();
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		JSONObject data = csmData();
		savedKey = data.getString("android_publisher_license_key");
		// The users are saved as a JSON string, so later edits to the live array cannot alter the
		// saved copy.
		savedUsers = data.getJSONArray("users").toString();
		// The CSM now hands out the Base64 of the fresh public key, matching the private key the
		// service signs with.
		data.put("android_publisher_license_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		InAppBillingService.paid = keys.getPrivate();
	}

	@After
	public void unpaid() throws Exception {
		InAppBillingService.paid = null;
		// JUnit makes a new instance for every test, so only a test that ran paidMode restores
		// anything.
		if (savedKey != null) {
			csmData().put("android_publisher_license_key", savedKey).put("users", new JSONArray(savedUsers));
		}
	}

	/** Settings' shop entry, for a signed-in user */
	static ShopActivity openFromSettings(String user) throws Exception {
		SettingsActivity settings = SettingsTest.openSettings(SettingsTest.start(user));
		// The shop entry is clicked only once it is enabled, which needs the account's data.
		AppRun.runUntil(() -> settings.findPreference("launch_shop").isEnabled());
		SettingsTest.click(settings, "launch_shop");
		return AppRun.next(ShopActivity.class);
	}

	static Button badge(ShopActivity shop, String sku) {
		// Badges are found by their SKU tag in the pager, waiting until the product list has been
		// laid out.
		AppRun.runUntil(() -> shop.pager.findViewWithTag(sku) != null);
		return (Button) shop.pager.findViewWithTag(sku);
	}

	static String text(Button buy, int id) {
		// Title, price, description and purchase info are siblings of the buy button in its parent
		// layout.
		return ((TextView) ((ViewGroup) buy.getParent()).findViewById(id)).getText().toString();
	}

	static String errorDetails(ShopActivity shop) {
		AppRun.runUntil(() -> shop.getSupportFragmentManager().findFragmentByTag(ERROR) != null);
		// The error dialog's "details" argument holds the message, whose ending the tests compare
		// with a billing code in parentheses.
		return ((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag(ERROR)).getArguments().getString("details");
	}

	/** The purchase screen the billing service's buy intent opens finishes with the purchase it made */
	static void purchaseScreenFinishes(ShopActivity shop) {
		ShadowActivity.IntentForResult purchase = shadowOf(shop).getNextStartedActivityForResult();
		// The started intent is passed back as its own result data, so what the purchase screen
		// put in it reaches the shop.
		shadowOf(shop).receiveResult(purchase.intent, Activity.RESULT_OK, purchase.intent);
	}

	@Test
	public void settingsOpenTheShopWithTheAccountsProducts() throws Exception {
		billingService();
		ShopActivity shop = openFromSettings("anna");
		Button monthly = badge(shop, "sub.monthly");
		Button week = badge(shop, "pass.week");
		AppRun.screenshot(shop, "shop");
		// subscriptions first, then the non-renewing pass, on one page of three
		ViewGroup page = (ViewGroup) monthly.getParent().getParent();
		// Two badges on the page and a pager count of one mean both products fit on one page, with
		// the subscription first.
		assertEquals(2, page.getChildCount());
		assertSame(monthly.getParent(), page.getChildAt(0));
		assertEquals(1, shop.pagerAdapter.getCount());

		assertEquals("Monthly subscription", text(monthly, R.id.sku_title));
		assertEquals("4,99 €", text(monthly, R.id.sku_price));
		// The account already holds the monthly subscription, so its button is disabled, reads as
		// purchased and its info begins with the subscribed text.
		assertFalse(monthly.isEnabled());
		assertEquals(shop.getString(R.string.purchased), monthly.getText().toString());
		assertTrue(text(monthly, R.id.purchase_info).startsWith(shop.getString(R.string.subscribed)));

		assertEquals("All channels for seven days.", text(week, R.id.sku_description));
		// each badge shows its picture and its whole description
		for (Button buy : new Button[] {monthly, week}) {
			View image = ((View) buy.getParent()).findViewById(R.id.product_image);
			TextView description = (TextView) ((View) buy.getParent()).findViewById(R.id.sku_description);
			// The picture must be taller than half its width, and the description's last line must
			// have no ellipsis, so none of the text is cut off.
			assertTrue(image.getHeight() * 2 > image.getWidth());
			assertEquals(0, description.getLayout().getEllipsisCount(description.getLineCount() - 1));
		}
		assertTrue(week.isEnabled());
		assertEquals(shop.getString(R.string.buy_now), week.getText().toString());
	}

	@Test
	public void unpaidPurchaseFailsAsTheBillingServiceSays() throws Exception {
		billingService();
		ShopActivity shop = openFromSettings("anna");
		badge(shop, "pass.week").performClick();
		// Without paidMode the service fails the purchase and the shop shows an error ending in
		// the service's code; it then clears its in-progress flag and backs out with
		// RESULT_CANCELED.
		assertTrue(errorDetails(shop).endsWith("(3006)"));
		assertFalse(shop.purchaseInProgress);
		shop.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
	}

	@Test
	public void paidPurchaseFromTheProductPageIsVerifiedConsumedAndReturnsToTheItem() throws Exception {
		paidMode();
		IInAppBillingService billing = billingService();
		// the product page, found by search, asks for a subscription the user lacks and opens the shop
		SearchActivity search = SearchTest.openSearch(SettingsTest.start("anna"));
		SearchTest.submit(search, "final match");
		// The item click goes through startActivityIfNeeded, which StartIfNeededShadow records;
		// clearing first makes the poll return this click's intent, not one from the start.
		StartIfNeededShadow.started.clear();
		search.resultGrid.performItemClick(null, 0, 0);
		Intent open = StartIfNeededShadow.started.poll();
		// The data address is kept to check that the shop hands the same content back.
		DataAddress address = open.getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address");
		// The product activity is built by hand from the recorded intent, since nothing started
		// it.
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, open).setup().get();
		AppRun.runUntil(() -> product.findViewById(R.id.button_buy_now).getVisibility() == View.VISIBLE);
		product.findViewById(R.id.button_buy_now).performClick();
		AppRun.runUntil(() -> product.getSupportFragmentManager().findFragmentByTag(DIALOG) != null);
		((DialogFragment) product.getSupportFragmentManager().findFragmentByTag(DIALOG)).getView().findViewById(R.id.okButton).performClick();
		ShopActivity shop = AppRun.next(ShopActivity.class);

		badge(shop, "pass.week").performClick();
		// test-only: the CSM confirms the store's purchase, so anna holds the week pass from now on
		csmData().getJSONArray("users").getJSONObject(0).getJSONArray("subscriptions").getJSONObject(1)
				.put("started", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
		// The CSM record is changed before the purchase screen returns, so the verification that
		// follows finds the pass already started.
		purchaseScreenFinishes(shop);
		// purchaseCompleted is read only after the in-progress flag drops, once verification has
		// ended.
		AppRun.runUntil(() -> !shop.purchaseInProgress);
		assertTrue(shop.purchaseCompleted);
		// the pass is consumed, so it can be bought again once it runs out; the badge shows the account's state of it
		AppRun.runUntil(() -> {
			try {
				// Asks the service for the app's current in-app purchases; an empty list means the
				// shop consumed the pass.
				return billing.getPurchases(3, shop.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Button pass = badge(shop, "pass.week");
		assertFalse(pass.isEnabled());
		assertEquals(shop.getString(R.string.purchased), pass.getText().toString());
		assertTrue(text(pass, R.id.purchase_info).startsWith(shop.getString(R.string.subscribed)));
		AppRun.screenshot(shop, "shop-purchased");

		shop.onBackPressed();
		// After a completed purchase the shop finishes with RESULT_OK and returns the product's
		// data address under the .ref extra, with the same content.
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		DataAddress back = shadowOf(shop).getResultIntent().getParcelableExtra("com.eldelin.fuugo.core.extras.id.data.address.ref");
		assertEquals(address.content, back.content);
		shadowOf(product).receiveResult(shop.getIntent(), shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
	}

	@Test
	public void verificationNetworkFailureRetriesTenTimesThenGivesUp() throws Exception {
		paidMode();
		billingService();
		ShopActivity shop = openFromSettings("anna");
		Button week = badge(shop, "pass.week");
		((MobileApplication) shop.getApplication()).authConfig.loginKey.updateUserInfoUrl = "http://127.0.0.1:9/csm/update_user_info";
		week.performClick();
		purchaseScreenFinishes(shop);
		errorDetails(shop);
		// The shop's retry counter stands at 11 when it gives up, and the purchase is not marked
		// completed.
		assertEquals(11, shop.retryCount);
		assertFalse(shop.purchaseCompleted);
	}

	@Test
	public void withoutKeyOrBillingServiceTheShopSaysSo() throws Exception {
		// no billing service on this device
		ShopActivity shop = openFromSettings("anna");
		// billingService is not called here, so nothing answers the bind intent and the shop shows
		// an error with a code in parentheses.
		assertTrue(errorDetails(shop).endsWith("(3006)"));
		AppRun.screenshot(shop, "shop-unavailable");

		// no public key configured
		Intent intent = new Intent(shop.getIntent()).putExtra("com.eldelin.fuugo.core.extras.id.public.key", "");
		// The same intent with an empty public key ends in an error with a different code.
		ShopActivity unconfigured = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
		assertTrue(errorDetails(unconfigured).endsWith("(3005)"));
	}
}
