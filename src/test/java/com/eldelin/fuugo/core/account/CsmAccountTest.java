/*
 * Robolectric tests for Account and CsmRequest against the backend started once by
 * Backend.start(). Each test gets a fresh AuthManager set to LOGINWALL with the default login key.
 * The helpers wrap the asynchronous calls: each stores its callback's result in a one-element
 * array, and await() idles the main looper until that slot is filled. account() stores a user's
 * token in the "account" preferences and authenticates with it. The tests check sign-in, token
 * reuse, version and country lookups, and Account.authorize's answers for subscriptions, update
 * messages, age ratings and PIN attempts.
 */
package com.eldelin.fuugo.core.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.ParentalRating;
import com.eldelin.fuugo.utils.Error;
import com.eldelin.fuugo.utils.http.HttpRequest;
import com.eldelin.fuugo.utils.http.HttpRequest2;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.backend.Csm;

/** The CSM account against the sign-in stand-in: sign-in, token, version, country, and Account's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CsmAccountTest {
	private Context context;
	private AuthManager auth;

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		auth = new AuthManager();
		auth.authType = AuthManager.AuthType.LOGINWALL;
		auth.loginKey = LoginKey.createDefault(context);
		// Each test starts with an Account built from whatever the preferences currently hold.
		auth.provider = new Account(context);
	}

	static Object await(Object[] box) throws InterruptedException {
		// Idles the main looper every 10 ms for up to 10 s, since callbacks arrive through it; the
		// slot stays null until one fires.
		for (long end = System.currentTimeMillis() + 10000; box[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A slot that is still empty after the wait fails the test with "no answer".
		assertNotNull("no answer", box[0]);
		return box[0];
	}

	private Object send(String url) throws InterruptedException {
		final Object[] box = new Object[1];
		// onSuccess stores true and onError stores the Error, so callers compare the result with
		// true or cast it to Error.
		new CsmRequest().send(context, auth, url, new CsmRequest.AccountCreationCallback() {
			@Override
			public void onSuccess() {
				box[0] = true;
			}

			@Override
			public void onError(Error error) {
				box[0] = error;
			}
		});
		return await(box);
	}

	private String get(HttpRequest request) throws InterruptedException {
		final Object[] box = new Object[1];
		// A failed request yields "failed " plus its status, e.g. "failed 403", so the slot is
		// filled on either outcome.
		request.execute((response, success) -> box[0] = success ? response.body : "failed " + response.getStatusCode());
		return (String) await(box);
	}

	private String openSession() throws InterruptedException {
		final Object[] box = new Object[1];
		new CsmRequest().requestLogin(auth.loginKey, new CsmRequest.LoginCallback() {
			@Override
			public void onSessionReady(String sessionId) {
				box[0] = sessionId;
			}
		});
		return (String) await(box);
	}

	private String login(String session, String user, String password) throws Exception {
		// A form POST of the credentials and the session id to the login key's URL.
		HttpRequest2 request = new HttpRequest2(auth.loginKey.loginUrl);
		request.addParam("username", user);
		request.addParam("password", password);
		request.addParam("session_id", session);
		request.addParam("v", "" + CsmRequest.getApiVersion());
		request.addParam("json", "true");
		return get(request);
	}

	/** An Account signed in as user, authenticated with the user JSON of the given API version */
	private Account account(String user, int version) throws Exception {
		// Csm.signIn gives a token for the user, stored under "auth" in the preferences; commit
		// writes synchronously, so the Account built next reads it.
		context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("auth", Csm.signIn(user)).commit();
		Account account = new Account(context);
		auth.provider = account;
		// The auth URL is built with v=2, and replace swaps in the requested version, so 1 gives
		// &v=1.
		assertEquals(true, send(CsmRequest.buildAuthUrl(auth, new Vector<>()).replace("&v=2", "&v=" + version)));
		return account;
	}

	static Item item(final int id, final String subscriptions, final ParentalRating rating) {
		// A dynamic proxy implements Item with just the methods these tests need. An item is
		// protected when its subscription string is non-empty, SUBSCRIPTION_ID_TABLE returns that
		// string, other boolean methods return false, and the rest return null.
		return (Item) Proxy.newProxyInstance(Item.class.getClassLoader(), new Class<?>[] {Item.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "getId": return id;
				case "isProtected": return !subscriptions.isEmpty();
				case "getMetadata": return args[0] == Item.MetadataKey.SUBSCRIPTION_ID_TABLE ? subscriptions : "";
				case "getParentalRating": return rating;
				default: return method.getReturnType() == boolean.class ? (Object) false : null;
			}
		});
	}

	static AuthorizationResult authorize(Account account, Item item) throws InterruptedException {
		final Object[] box = new Object[1];
		account.authorize(item, result -> box[0] = result);
		return (AuthorizationResult) await(box);
	}

	@Test
	public void nativeSignInPersistsTheTokenAndReauthenticates() throws Exception {
		String session = openSession();
		// A correct password signs the session in, and the account URL for that session then
		// succeeds.
		assertEquals("ok", new JSONObject(login(session, "anna", "secret1")).getString("status"));
		assertEquals(true, send(CsmRequest.buildAccountUrl(auth.loginKey, session, new Vector<>())));

		// A new Account built from preferences reports signed in, so the token was stored.
		Account restored = new Account(context);
		assertTrue(restored.isLoggedIn());
		auth.provider = restored;
		assertEquals(true, send(CsmRequest.buildAuthUrl(auth, new Vector<>())));
		assertEquals("anna", restored.getName());
		// The name and priority come from the user JSON returned by authentication.
		assertEquals(3600000, restored.getPriority());
	}

	@Test
	public void refusesWrongPasswordsSessionsAndTokens() throws Exception {
		String session = openSession();
		JSONObject reply = new JSONObject(login(session, "anna", "wrong"));
		assertEquals("Invalid username or password", reply.getString("description"));
		// the session was not signed in, so it gives no account
		assertEquals(403, ((Error) send(CsmRequest.buildAccountUrl(auth.loginKey, session, new Vector<>()))).code);

		context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("auth", "forged").commit();
		auth.provider = new Account(context);
		// A forged token is refused with 403 and leaves the provider not ready.
		assertEquals(403, ((Error) send(CsmRequest.buildAuthUrl(auth, new Vector<>()))).code);
		assertFalse(auth.provider.isReady());
	}

	@Test
	public void versionCheckAndCountry() throws Exception {
		assertEquals("ok", new JSONObject(get(new HttpRequest(CsmRequest.buildVersionUrl(context, auth)))).getString("status"));
		// Lowering app_version in the URL makes the reply carry an update-required message.
		JSONObject old = new JSONObject(get(new HttpRequest(CsmRequest.buildVersionUrl(context, auth).replace("app_version=1", "app_version=0"))));
		assertEquals(context.getString(R.string.csm_message_type_update_required), old.getJSONObject("message").getString("type"));
		// The geo URL answers with the country code as plain text.
		assertEquals("FI", get(new HttpRequest(CsmRequest.buildGeoUrl(auth))));
	}

	@Test
	public void subscriptionsTrialsAndBlocks() throws Exception {
		Account anna = account("anna", 2);
		// The same signed-in account gets a different result for each subscription id, and an item
		// with no subscriptions is FREE.
		assertEquals(AuthorizationResult.SUBSCRIBED, authorize(anna, item(1, "basic", null)));
		assertEquals(AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED, authorize(anna, item(2, "sports", null)));
		assertEquals(AuthorizationResult.GEO_BLOCKED, authorize(anna, item(3, "cinema", null)));
		assertEquals(AuthorizationResult.SUBSCRIPTION_REQUIRED, authorize(anna, item(4, "gold", null)));
		assertEquals(AuthorizationResult.FREE, authorize(anna, item(5, "", null)));
		// Only the active subscription is among the product ids, while the product list holds two
		// entries.
		assertEquals("[basic]", anna.getProductIds().toString());
		assertEquals(2, anna.getProductList().size());

		// version 1 carries no messages: the blocked subscription is just inactive
		Account v1 = account("anna", 1);
		assertEquals(AuthorizationResult.SUBSCRIPTION_REQUIRED, authorize(v1, item(3, "cinema", null)));
		assertEquals(AuthorizationResult.SUBSCRIBED, authorize(v1, item(1, "basic", null)));

		// An Account with no stored token gets SUBSCRIPTION_REQUIRED even for the subscription
		// that was active.
		Account signedOut = new Account(context);
		assertEquals(AuthorizationResult.SUBSCRIPTION_REQUIRED, authorize(signedOut, item(1, "basic", null)));
	}

	@Test
	public void updateRequiredOverridesEverything() throws Exception {
		Account anna = account("anna", 2);
		// An update-required message given to the account outranks both a subscribed item and a
		// free one.
		anna.onMessage(new SimplePushMessage(context.getString(R.string.csm_message_type_update_required), "Update", "Please update"));
		assertEquals(AuthorizationResult.APP_UPDATE_REQUIRED, authorize(anna, item(6, "basic", null)));
		assertEquals(AuthorizationResult.APP_UPDATE_REQUIRED, authorize(anna, item(7, "", null)));
	}

	@Test
	public void ageLimitsAndPinLockout() throws Exception {
		ParentalRating adult = ParentalRating.createVod("18", 18, 0, 0);
		ParentalRating teen = ParentalRating.createVod("12", 12, 5, 5); // PIN hours: all day
		// A user whose age is unknown gets AGE_VERIFICATION_UNKNOWN_AGE for a rated item, even a
		// free one.
		assertEquals(AuthorizationResult.AGE_VERIFICATION_UNKNOWN_AGE, authorize(account("cleo", 2), item(10, "", teen)));

		Account ben = account("ben", 2);
		// For this user the 18 rating is restricted outright, while the 12 rating asks for
		// verification.
		assertEquals(AuthorizationResult.AGE_VERIFICATION_RESTRICTED, authorize(ben, item(11, "sports", adult)));
		Item rated = item(12, "sports", teen);
		assertEquals(AuthorizationResult.AGE_VERIFICATION_REQUIRED, authorize(ben, rated));
		// The accepted PIN unlocks this one item, which then authorizes as SUBSCRIBED.
		assertTrue(ben.verifyPin(rated, "0000", 0));
		assertEquals(AuthorizationResult.SUBSCRIBED, authorize(ben, rated));

		Item other = item(13, "sports", teen);
		// Three wrong PINs on a different item lead to AGE_VERIFICATION_BLOCKED.
		for (int i = 0; i < 3; i++) {
			assertFalse(ben.verifyPin(other, "9999", 0));
		}
		assertEquals(AuthorizationResult.AGE_VERIFICATION_BLOCKED, authorize(ben, other));
		// The release time is kept in the preferences under pin-block. A value between 9 and 10
		// minutes from now allows for the time the test has taken since the block was set.
		long release = context.getSharedPreferences("account", Context.MODE_PRIVATE).getLong("pin-block", 0) - System.currentTimeMillis();
		assertTrue(release > 9 * 60000 && release <= 10 * 60000);
		// the block outlives the Account
		assertEquals(AuthorizationResult.AGE_VERIFICATION_BLOCKED, authorize(account("ben", 2), other));
	}
}
