/*
 * Holds the signed-in user's account state, parsed from the server's authorization JSON, and
 * answers access, product, message and age questions from it. isAuthorized must run first: it
 * clears the subscriptions and the user message, picks parseApiVersion1 or parseApiVersion2 from
 * api_version, fills the fields and the subscription list, and stores the auth token in the
 * "account" preferences. authorize, the product getters, buildUrl and the message getters all read
 * that subscription list, matching items through comma-separated subscription id strings. Age
 * checks use the same preferences file: verifyPin stores a "pin-block" release time there, and
 * checkAgeVerification reads it before handing off to AgeVerificationController.
 */
package com.eldelin.fuugo.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.eldelin.fuugo.auth.AccountStore;
import com.eldelin.fuugo.auth.AuthorizationCallback;
import com.eldelin.fuugo.auth.AuthorizationResult;
import com.eldelin.fuugo.model.items.Item;
import com.eldelin.fuugo.model.items.Item.MetadataKey;
import com.eldelin.fuugo.core.CoreApplication;
import com.eldelin.fuugo.core.R;
import com.eldelin.fuugo.filter.JsonHelper;
import com.eldelin.fuugo.player.model.UrlBuilder;
import com.eldelin.fuugo.player.model.VideoItem;
import com.eldelin.fuugo.utils.ServerTime;
import com.eldelin.fuugo.utils.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as store, URL builder, message source, product provider and age verifier, so
 * every interface reads the same fields that isAuthorized fills.
 */
public final class Account
implements AccountStore, UrlBuilder, MessageSource, ProductProvider, AgeVerifier {

	/**
	 * Application context; every preferences access goes through it, and parseCdn casts it to
	 * CoreApplication.
	 */
	private Context context;
	private String deviceId;
	private String deviceName;
	private String userName;
	/**
	 * Starts as "" so getAuthenticationId returns an empty string rather than null before any
	 * parse.
	 */
	private String androidPublisherLicenseKey = "";
	/**
	 * Restored in the constructor, replaced by parseUser, and cleared on a parse failure or by
	 * initialize; isLoggedIn tests it for being non-empty.
	 */
	private String authToken;
	/**
	 * Compared with the entered PIN in verifyPin; parseUser sets it to "" when age_pin is absent.
	 */
	private String agePin;

	private int updateInterval = 0;
	/**
	 * Set in isAuthorized (1 when api_version is absent) and passed to each Subscription so it
	 * reads the matching layout.
	 */
	private int apiVersion;
	private int age;

	/**
	 * Passed together with age to AgeVerificationController.verify.
	 */
	private int minAgePinLimit;
	private int commitInterval = 0;
	private int eventBufferSize = 0;
	private boolean pinMatched = false;
	/**
	 * Recomputed from the stored pin-block time on each check, and set by verifyPin when the
	 * attempt limit is reached.
	 */
	private boolean ageBlocked = false;
	/**
	 * Counts consecutive wrong PINs in memory only; a correct PIN resets it to zero.
	 */
	private int pinFailures = 0;
	/**
	 * Static, so the limit of three is shared by all instances.
	 */
	private static int maxPinAttempts = 3;

	private boolean authenticated = false;
	/**
	 * Rebuilt on every isAuthorized call; order matters because lookups return the first match.
	 */
	private Vector<Subscription> subscriptions = new Vector<Subscription>();
	/**
	 * Set only through onMessage and never cleared by isAuthorized, so it outlives
	 * re-authorization.
	 */
	private SimplePushMessage updateMessage = null;
	/**
	 * Taken from the version 2 "message" object and reset to null at the start of each
	 * isAuthorized.
	 */
	private SimplePushMessage userMessage = null;

	/**
	 * Read from age_verification_enabled; when false, every age check passes at once.
	 */
	private boolean ageVerificationEnabled;


	/**
	 * Only the token is restored here. authenticated stays false, so isReady is false until
	 * isAuthorized succeeds, while isLoggedIn may already be true from a stored token.
	 */
	public Account(Context context) {
		this.context = context;
		SharedPreferences settings =
				context.getSharedPreferences("account", Context.MODE_PRIVATE);
		this.authToken = settings.getString("auth", "");
	}


	@Override
	public String toString() {
		return "Account@user=" + userName;
	}

	@Override
	public boolean isAuthorized(Context context, String json) {
		SharedPreferences settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// prepare
		subscriptions.clear();
		// Both are reset before parsing, so a failed parse leaves no subscriptions or message from
		// the previous response.
		userMessage = null;

		try {
			JSONObject root = new JSONObject(json);
			// An error status only requires a description key; if that key is missing, getString
			// throws and authorization fails, otherwise parsing continues.
			if (root.has("status") && "error".equals(root.getString("status"))) {
				root.getString("description");
			}
			if (root.has("api_version")) {
				String apiVersionString = root.getString("api_version");
				// A non-numeric api_version throws NumberFormatException, which the JSONException
				// handler below does not catch.
				apiVersion = Integer.parseInt(apiVersionString);
			} else {
				// if no api version found assume version 1.
				apiVersion = 1;
			}

			// Any version other than 1 or 2 runs neither parser, yet authenticated still becomes
			// true below.
			if (apiVersion == 1)
				parseApiVersion1(root);
			else if (apiVersion == 2)
				parseApiVersion2(root);

			printState();

			authenticated = true;
		} catch (JSONException exception) {
			exception.printStackTrace();
			// On malformed JSON the token is cleared, so the finally block stores "" and
			// isLoggedIn turns false.
			authToken = "";
			authenticated = false;
		} finally {
			// Runs on both paths, and apply writes asynchronously. Because finally returns, any
			// other exception from the try block, such as that NumberFormatException, is discarded
			// and the current authenticated value is returned.
			editor.putString("auth", authToken);
			editor.apply();

			return authenticated;
		}
	}

	@Override
	public boolean isReady() {
		return authenticated;
	}

	/**
	 * Unlike version 2, skips cdn, server_time and message. A missing configuration zeroes the
	 * commit interval and buffer size rather than keeping the earlier values.
	 */
	private void parseApiVersion1(JSONObject root) throws JSONException {
		new StringBuilder("parseApiVersion1() - ").append(root);
		if (root.has("user"))
			parseUser(root.getJSONObject("user"));
		if (root.has("configuration"))
			parseConfiguration(root.getJSONObject("configuration"));
		else {
			commitInterval = 0;
			eventBufferSize = 0;
		}
		if (root.has("subscriptions"))
			parseSubscriptions(root.getJSONArray("subscriptions"));
	}

	/**
	 * Sections are read in the order user, cdn, configuration, server_time, subscriptions,
	 * message. A JSONException from getJSONObject or getJSONArray stops the rest and reaches the
	 * handler in isAuthorized.
	 */
	private void parseApiVersion2(JSONObject root) throws JSONException {
		new StringBuilder("parseApiVersion2() - ").append(root);
		if (root.has("user"))
			parseUser(root.getJSONObject("user"));
		if (root.has("cdn"))
			parseCdn(root.getJSONObject("cdn"));
		if (root.has("configuration"))
			parseConfiguration(root.getJSONObject("configuration"));
		else {
			commitInterval = 0;
			eventBufferSize = 0;
		}
		if (root.has("server_time")) {
			String serverTimeString = root.getString("server_time");
			long serverTimeNumber = TimeFormat.parseDate(serverTimeString);
			// Sets the shared server clock that the age checks later read through
			// ServerTime.now().
			ServerTime.setServerTime(serverTimeNumber);
		}
		if (root.has("subscriptions"))
			parseSubscriptions(root.getJSONArray("subscriptions"));
		if (root.has("message")) {
			JSONObject messageObject = root.getJSONObject("message");
			new StringBuilder("createUserMessages() - ").append(messageObject);
			// A missing type, title or body becomes "", so a present but empty message object
			// still makes hasMessage true.
			String type = getStringOrEmpty(messageObject, "type");
			String title = getStringOrEmpty(messageObject, "title");
			String text = getStringOrEmpty(messageObject, "body");
			userMessage = new SimplePushMessage(type, title, text);
		}
	}

	/**
	 * Every field is overwritten, so a key absent from the response resets its field to "", 0 or
	 * false; for example, a missing authentication_id empties authToken.
	 */
	private void parseUser(JSONObject root) {
		new StringBuilder("parseUser() - ").append(root);
		deviceId = getStringOrEmpty(root, "device_id");
		deviceName = getStringOrEmpty(root, "device_name");
		userName = getStringOrEmpty(root, "username");
		authToken = getStringOrEmpty(root, "authentication_id");
		androidPublisherLicenseKey = getStringOrEmpty(root, "android_publisher_license_key");
		// parseIntOr turns "" or a non-number such as "10m" into 0.
		updateInterval = parseIntOr(getStringOrEmpty(root, "update_interval"));
		age = parseIntOr(getStringOrEmpty(root, "age"));
		minAgePinLimit = parseIntOr(getStringOrEmpty(root, "user_min_age_pin_limit"));
		agePin = getStringOrEmpty(root, "age_pin");
		// Only "true", in any case, enables verification; "1" or "yes" leave it false.
		this.ageVerificationEnabled = parseBooleanOr(getStringOrEmpty(root, "age_verification_enabled"));
	}

	private void parseConfiguration(JSONObject root) {
		new StringBuilder("parseConfiguration() - ").append(root);
		commitInterval = parseIntOr(getStringOrEmpty(root, "commit_interval"));
		eventBufferSize = parseIntOr(getStringOrEmpty(root, "event_buffer_size"));
	}

	private void parseCdn(JSONObject root) {
		// Without a types array nothing is read.
		JSONArray types = JsonHelper.getArray(root, "types");
		if (types != null) {

			String baseURLVod = "";
			String initializationVector = "";
			String encryptionKey = "";
			String baseURLLive = "";
			String salt = "";

			// Entries are matched by type. A later entry of the same type overwrites the values of
			// an earlier one, and entries of other types are ignored.
			for (int i = 0, count = types.length(); i < count; i++) {
				JSONObject object = JsonHelper.getObjectAt(types, i);
				if (object != null) {
					try {
						// A missing type key throws here; that entry is skipped and the loop goes
						// on.
						if (object.getString("type").equals("VAS_3_0")) {
							baseURLVod = JsonHelper.getString(object, "baseURL");
							initializationVector = JsonHelper.getString(object, "initializationVector");
							encryptionKey = JsonHelper.getString(object, "encryptionKey");
						} else if (object.getString("type").equals("VAS_live")) {
							baseURLLive = JsonHelper.getString(object, "baseURL");
							salt = JsonHelper.getString(object, "salt");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			((CoreApplication)context).videoFrontEnds.firstElement();
			new Pair<String, String>("baseUrlVod", null);
			new Pair<String, String>("baseUrlLive", null);
			new Pair<String, String>("initializationVector", initializationVector);
			new Pair<String, String>("encryptionKey", encryptionKey);
			new Pair<String, String>("baseUrlVod", baseURLVod);
			new Pair<String, String>("salt", salt);
			new Pair<String, String>("baseUrlLive", baseURLLive);
		}
	}

	/**
	 * Returns "" when the key is absent or getString throws, so callers never receive null from
	 * it.
	 */
	private static String getStringOrEmpty(JSONObject root, String key) {
		String result = "";
		if (root.has(key)) {
			try {
				result = root.getString(key);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A non-object element throws JSONException and ends parsing, keeping only the subscriptions
	 * added before it.
	 */
	private void parseSubscriptions(JSONArray array) throws JSONException {
		new StringBuilder("parseSubscriptions() - ").append(array);
		for (int i = 0; i < array.length(); i++) {
			JSONObject subscriptionData = array.getJSONObject(i);
			Subscription subscription = new Subscription(subscriptionData, apiVersion);
			subscriptions.add(subscription);
		}
	}

	private void printState() {
		new StringBuilder("print() - ").append(this);
		new StringBuilder("... API version: ").append(apiVersion);
		new StringBuilder("... Device id: ").append(deviceId);
		new StringBuilder("... Device name: ").append(deviceName);
		new StringBuilder("... User name: ").append(userName);
		new StringBuilder("... Android publisher: ").append(androidPublisherLicenseKey);
		new StringBuilder("... Authentication id: ").append(authToken);
		new StringBuilder("... ... buffer size: ").append(eventBufferSize);
		new StringBuilder("... ... commit interval: ").append(TimeFormat.formatInterval(commitInterval));
		new StringBuilder("... ... user update: ").append(TimeFormat.formatInterval(updateInterval));
		new StringBuilder("... ").append(ServerTime.describe());
		new StringBuilder("... Age: ").append(age);
		new StringBuilder("... Age PIN: ").append(agePin);
		new StringBuilder("... User min age PIN limit: ").append(minAgePinLimit);
		for (Subscription subscription : subscriptions) {
			new StringBuilder("... ... title: ").append(subscription.title);
			new StringBuilder("... ... id: ").append(subscription.id);
			new StringBuilder("... ... bundle id: ").append(subscription.bundleId);
			new StringBuilder("... ... active: ").append(subscription.active);
			new StringBuilder("... ... android sku: ").append(subscription.androidSku);
			new StringBuilder("... ... type: ").append(subscription.type);
			new StringBuilder("... ... hash: ").append(subscription.hash);
			new StringBuilder("... ... auth info: ").append(subscription.authInfo);
			if (apiVersion == 2) {
				new StringBuilder("... ... auth expiry: ").append(subscription.authExpiry);
				new StringBuilder("... ... cdn id: ").append(subscription.cdnId);
				new StringBuilder("... ... expiry policy type: ").append(subscription.expiryPolicyType);
			}
			new StringBuilder("... ... expiration date: ").append(TimeFormat.formatDate(subscription.expirationDate));
			// Uses -1 when timeLeft is empty or not a number.
			long timeLeft = parseLongOr(subscription.timeLeft, -1);
			new StringBuilder("... ... time left: ").append(TimeFormat.formatDuration(timeLeft)).append(" (").append(timeLeft).append("s)");
			if (subscription.hasMessage) {
				new StringBuilder("... ... ... type: ").append(subscription.messageType);
				new StringBuilder("... ... ... title: ").append(subscription.messageTitle);
				new StringBuilder("... ... ... body: ").append(subscription.messageBody);
			}
		}
	}

	/**
	 * value must not be null, since isEmpty is called on it; for example, "3600" gives 3600, while
	 * "" or "abc" gives defaultValue.
	 */
	private static long parseLongOr(String value, long defaultValue) {
		long result = defaultValue;
		if (!value.isEmpty()) {
			try {
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// keep the default value
			}
		}
		return result;
	}

	/**
	 * The default is fixed at 0 for both empty and unparsable input.
	 */
	private static int parseIntOr(String value) {
		int result = 0;
		if (!value.isEmpty()) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// keep the default value
			}
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean does not throw, so the result is true only for "true", ignoring case.
	 */
	private static boolean parseBooleanOr(String value) {
		boolean result = false;
		if (!value.isEmpty()) {
			try {
				result = Boolean.parseBoolean(value);
			} catch (NumberFormatException e) {
				// keep the default value
			}
		}
		return result;
	}

	@Override
	public String getName() {
		return userName;
	}

	/**
	 * True whenever a non-empty token exists, including one restored from preferences before any
	 * authorization in this run.
	 */
	@Override
	public boolean isLoggedIn() {
		return null != authToken && !authToken.isEmpty();
	}

	@Override
	public void initialize(Context context) {
		SharedPreferences.Editor editor =
				context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
		editor.putString("auth", "");
		editor.commit();

		authToken = "";
		authenticated = false;
	}

	@Override
	public String getDeviceId() {
		return authToken;
	}

	@Override
	public String getAuthenticationId() {
		return androidPublisherLicenseKey;
	}

	@Override
	public Vector<ProductData> getProductList() {
		subscriptions.size();
		Vector<ProductData> products = new Vector<ProductData>();
		for (Subscription subscription : subscriptions) {
			if (!subscription.androidSku.isEmpty()) {
				products.add(new ProductData(subscription.androidSku,
						subscription.price, subscription.currency, parseLongOr(subscription.expirationDate, 0), subscription.active,
						subscription.type));
			} else {
				new StringBuilder("getProductData() - WARNING - subscription ignored: ").append(subscription.title);
			}
		}
		return products;
	}

	@Override
	public Vector<ProductData> getProductsFor(Object object) {
		Vector<ProductData> products;
		if (object instanceof Item) {
			Item item = (Item)object;
			String[] ids = item.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE).split(",");
			subscriptions.size();
			products = new Vector<ProductData>();
			for (Subscription subscription : subscriptions) {
				if (containsId(ids, subscription.id)) {
					if (!subscription.androidSku.isEmpty()) {
						products.add(new ProductData(subscription.androidSku,
								subscription.price, subscription.currency, parseLongOr(subscription.expirationDate, 0), subscription.active,
								subscription.type));
					} else {
						new StringBuilder("getProductDataFor() - WARNING - subscription ignored: ").append(subscription.title);
					}
				}
			}
		} else {
			new StringBuilder("getProductDataFor() - ERROR - invalid param: ").append(object);
			products = new Vector<ProductData>();
		}
		return products;
	}

	@Override
	public Vector<String> getProductIds() {
		Vector<String> products = new Vector<String>();
		for (Subscription subscription : subscriptions) {
			if (subscription.active) {
				products.add(subscription.id);
			}
		}
		return products;
	}

	@Override
	public int getLimit() {
		return commitInterval;
	}

	@Override
	public int getInterval() {
		return eventBufferSize;
	}

	@Override
	public int getPriority() {
		return updateInterval;
	}

	@Override
	public String buildUrl(VideoItem item) {
		String result = "";
		Subscription subscription = findSubscription(item.getUrl(), true);
		if (null != subscription) {
			String authData = subscription.authInfo;
			result = authData;
		}
		return result;
	}

	@Override
	public String createMessage(VideoItem item) {
		String result = "";
		Subscription subscription = findSubscription(item.getUrl(), true);
		if (null != subscription) {
			result = subscription.hash;
		}
		return result;
	}

	@Override
	public SimplePushMessage getNextMessage() {
		return updateMessage;
	}

	@Override
	public void onMessage(SimplePushMessage message) {
		updateMessage = message;
	}

	@Override
	public boolean hasMessage() {
		return (null != userMessage);
	}

	@Override
	public SimplePushMessage getCurrentMessage() {
		return userMessage;
	}

	@Override
	public boolean hasMessageFor(Item item) {
		boolean hasMessage = false;
		String subscriptionIds = item.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE);
		Subscription subscription = findSubscription(subscriptionIds, false);
		if (null != subscription) {
			hasMessage = subscription.hasMessage;
		}
		return hasMessage;
	}

	@Override
	public SimplePushMessage createMessage(Item item) {
		SimplePushMessage result;
		String subscriptionIds = item.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE);
		Subscription subscription = findSubscription(subscriptionIds, false);
		if (null != subscription) {
			result = new SimplePushMessage(subscription.messageType,
					subscription.messageTitle, subscription.messageBody);
		} else {
			result = new SimplePushMessage();
		}
		return result;
	}

	/**
	 * Returns the first subscription in list order whose id is in the comma-separated string and
	 * that is active when activeOnly is set, or null when none qualifies.
	 */
	private Subscription findSubscription(String subscriptionIds, boolean activeOnly) {
		Subscription result = null;
		String[] ids = subscriptionIds.split(",");
		for (Subscription subscription : subscriptions) {
			if (containsId(ids, subscription.id)) {
				if (!activeOnly || subscription.active) {
					result = subscription;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void authorize(Object object, AuthorizationCallback authCallback) {
		AuthorizationResult controllerStatus = AuthorizationResult.ERROR;

		new StringBuilder("authorize() - ").append(object);

		if (authenticated) {
			if (object instanceof Item) {
				Item item = (Item)object;
				// A pending update message takes precedence over everything else; if its type is
				// not update-required, the status stays ERROR.
				boolean updateRequired = (updateMessage != null);
				if (updateRequired) {
					String type = this.updateMessage.type;
					if (type.equals(this.context.getString(R.string.csm_message_type_update_required)))
						controllerStatus = AuthorizationResult.APP_UPDATE_REQUIRED;
				} else {
					// A server message of any type other than update-required or blocked leaves
					// the status at ERROR, and subscriptions are not checked.
					if (hasMessage()) {
						SimplePushMessage message = userMessage;
						String type = message.type;
						if (type.equals(this.context.getString(R.string.csm_message_type_update_required)))
							controllerStatus = AuthorizationResult.APP_UPDATE_REQUIRED;
						else if (type.equals(this.context.getString(R.string.csm_message_type_blocked)))
							controllerStatus = AuthorizationResult.GEO_BLOCKED;
					} else {
						if (item.isProtected()) {
							// protected item: access depends on the user's subscriptions
							String subscriptionIds = item.getMetadata(MetadataKey.SUBSCRIPTION_ID_TABLE);
							String[] ids = subscriptionIds.split(",");
							// Starts at -1 so subscriptions without a parsable timeLeft never
							// count. For example, the values "0" and "" give 0 and -1, so the
							// maximum is 0 and the trial is reported expired, while a "3600" among
							// them raises the maximum past 0.
							long maxTimeLeft = -1;
							for (Subscription subscription : subscriptions) {
								if (containsId(ids, subscription.id)) {
									new StringBuilder("... ... ").append(subscription).append(", is active: ").append(subscription.active);
									long timeLeft = parseLongOr(subscription.timeLeft, -1);
									if (timeLeft > -1)
										new StringBuilder("... ... ... time left: ").append(TimeFormat.formatDuration(timeLeft)).append(" (").append(timeLeft).append("s)");
									if (timeLeft > maxTimeLeft) {
										maxTimeLeft = timeLeft;
									}
								}
							}

							// Only exactly 0 ends here; no match at all leaves -1 and continues.
							if (maxTimeLeft == 0) {
								controllerStatus = AuthorizationResult.TRIAL_PERIOD_HAS_EXPIRED;
							} else {
								boolean userIsSubscribed = false;
								// An active match is preferred over an inactive one, even when the
								// inactive one comes first in the list.
								Subscription targetSubscription = findSubscription(subscriptionIds, true);
								// without an active one, an inactive subscription may still carry a "blocked" message
								if (null == targetSubscription) targetSubscription = findSubscription(subscriptionIds, false);
								if (null != targetSubscription) {
									new StringBuilder("Content requires subscription: ").append(targetSubscription.id);
									if (targetSubscription.active) {
										userIsSubscribed = true;
										controllerStatus = AuthorizationResult.SUBSCRIBED;
										new StringBuilder("... ... ... selected: ").append(targetSubscription);
									} else if (targetSubscription.hasMessage) {
										if (targetSubscription.messageType.equals(this.context.getString(R.string.csm_message_type_blocked))) {
											controllerStatus = AuthorizationResult.GEO_BLOCKED;
											userIsSubscribed = true;
										}
									}
								}
								if (!userIsSubscribed) {
									// no subscription gives access to the item
									controllerStatus = AuthorizationResult.SUBSCRIPTION_REQUIRED;
								}
							}
						} else {
							controllerStatus = AuthorizationResult.FREE;
						}
					}
				}
			} else {
				controllerStatus = AuthorizationResult.ERROR;
			}
		} else {
			// Before authentication the status depends only on the protected flag; non-Item
			// objects count as FREE.
			if (object instanceof Item && ((Item)object).isProtected())
				controllerStatus = AuthorizationResult.SUBSCRIPTION_REQUIRED;
			else
				controllerStatus = AuthorizationResult.FREE;
		}
		// The age check uses player event 0. A passing result forwards the access status, while
		// any other age result replaces it.
		if ((controllerStatus == AuthorizationResult.FREE || controllerStatus == AuthorizationResult.SUBSCRIBED)) {
			final Item item = (Item)object;
			final AuthorizationResult finalResult = controllerStatus;
			checkAgeVerification(item, 0, new AgeVerificationCallback() {
				@Override
				public void onResult(AuthorizationResult ageVerification) {
					if (ageVerification == AuthorizationResult.AGE_VERIFICATION_PASS) {
						new StringBuilder("... status: ").append(finalResult);
						authCallback.onResult(finalResult);
					} else {
						authCallback.onResult(ageVerification);
					}
				}
			});
		} else {
			new StringBuilder("... age verification skipped due to: ").append(controllerStatus);
			authCallback.onResult(controllerStatus);
		}
	}

	/**
	 * Uses an exact, case-sensitive comparison; spaces around an id in the table prevent a match.
	 */
	private static final boolean containsId(String[] ids, String id) {
		boolean result = false;
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i].compareTo(id) == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public Subscription getProduct(String subscriptionIds) {
		Subscription result = null;
		String[] ids = subscriptionIds.split(",");
		for (Subscription subscription : subscriptions) {
			if (containsId(ids, subscription.id) && subscription.active) {
				result = subscription;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isAgeVerificationRequired() {
		return this.ageVerificationEnabled;
	}

	@Override
	public void verifyAge(Item item, AgeVerificationCallback resultCallback) {
		checkAgeVerification(item, 0, resultCallback);
	}

	@Override
	public void verifyAge(Item item, int playerEvent, AgeVerificationCallback resultCallback) {
		checkAgeVerification(item, playerEvent, resultCallback);
	}

	/**
	 * The pin-block key holds a release time in epoch milliseconds, written by verifyPin. While
	 * that time is in the future, the callback gets AGE_VERIFICATION_BLOCKED and the controller is
	 * not consulted.
	 */
	private void checkAgeVerification(Item item, int playerEvent, AgeVerificationCallback resultCallback) {
		if (ageVerificationEnabled) {
			SharedPreferences settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);
			Date pinBlockExpiration = null;
			if (settings.contains("pin-block")) {
				long pinBlockedMark = settings.getLong("pin-block", 0);
				pinBlockExpiration = new Date(pinBlockedMark);
			}
			if (pinBlockExpiration != null) {
				ageBlocked = (new Date()).before(pinBlockExpiration);
			} else {
				ageBlocked = false;
			}
			if (ageBlocked) {
				resultCallback.onResult(AuthorizationResult.AGE_VERIFICATION_BLOCKED);
			} else {
				SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
				// An expired or absent block is removed so later checks start clean; commit writes
				// the change before verification runs.
				editor.remove("pin-block");
				editor.commit();

				// Passes the parsed age and limit with the server time, so the result depends on
				// what isAuthorized last parsed.
				AgeVerificationController.verify(item, age, minAgePinLimit, ServerTime.now(), playerEvent, resultCallback);
			}
		} else {
			resultCallback.onResult(AuthorizationResult.AGE_VERIFICATION_PASS);
		}
	}

	@Override
	public boolean verifyPin(Item item, String pin, int playerEvent) {
		pinMatched = agePin.equals(pin);

		if (!pinMatched) {
			++pinFailures;
			new StringBuilder("blockPinCheckIfNeeded() - about to block pin check (").append(pinFailures).append("/").append(maxPinAttempts).append(")");
		} else {
			pinFailures = 0;
		}

		// pinFailures is not reset when the block is written, so after three misses each further
		// mismatch moves the release time forward until a correct PIN resets the count.
		if (pinFailures >= maxPinAttempts) {
			// block further PIN checks for ten minutes
			ageBlocked = true;
			Calendar mycal = Calendar.getInstance();
			mycal.setTime(new Date());
			// The release time is now plus 10 minutes, stored in epoch milliseconds for
			// checkAgeVerification.
			mycal.add(Calendar.MINUTE, 1 + 9);
			Date releaseDate = mycal.getTime();
			new StringBuilder("... blocked. Release scheduled at: ").append(releaseDate);
			SharedPreferences settings = context.getSharedPreferences("account", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  settings.edit();
			editor.putLong("pin-block", releaseDate.getTime());
			editor.commit();
		}

		if (pinMatched) {
			// A match is reported to the controller with the server time and the player event.
			AgeVerificationController.confirmPin(item, ServerTime.now(), playerEvent);
		}
		return pinMatched;
	}

}
