package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CSM, the sign-in service, at {@link #URL} (the csm_* paths of the app's
 * config): users, passwords, subscriptions, trials and age PINs from data/csm-users.json, held in
 * memory. A session (/session) is signed in with a user's credentials (/login, or the web form of
 * /login_form, or a Facebook token) or by signing up (/signup); a signed-in session's login and
 * sign-up pages go on to the login success page. The session is then exchanged for an
 * authentication id (/user_info?session_id=), which /user_info?authentication_id= answers with the
 * user JSON the app's Account reads
 * (api_version 2 when asked with v=2, else 1). /verify_client refuses app versions below the
 * data's minimum, /ip_to_country maps the caller's address. The device checks (/device_validator,
 * /mac/...) are a licence server: they always refuse.
 */
public final class Csm {

	public static final String URL = Backend.BASE + "/csm";
	/** session id -> signed-in user ("" until signed in); authentication id -> user */
	static final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	static final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
	/** Push registrations: device id -> registration id */
	public static final Map<String, String> registrations = Collections.synchronizedMap(new HashMap<String, String>());
	/** The calls it answered, in order (for the tests) */
	public static final java.util.List<String> calls = Collections.synchronizedList(new java.util.ArrayList<String>());
	static JSONObject data;

	static void install(Backend backend) throws IOException {
		try {
			data = new JSONObject(Backend.readData("csm-users.json"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		backend.server.createContext("/csm/", Csm::handle);
	}

	/** An authentication id for the user, as if they had signed in (for the tests) */
	public static String signIn(String username) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, username);
		return token;
	}

	/** Forgets an authentication id, as when the user was signed out elsewhere (for the tests) */
	public static void signOut(String token) {
		tokens.remove(token);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Backend.query(exchange);
		params.putAll(form(exchange.getRequestBody()));
		String path = exchange.getRequestURI().getPath().substring("/csm/".length());
		boolean json = "true".equals(params.get("json"));
		calls.add(path);
		try {
			if (path.equals("session")) {
				String id = UUID.randomUUID().toString();
				sessions.put(id, "");
				ok(exchange, new JSONObject().put("status", "ok").put("session_id", id));
			} else if (path.equals("login") || path.equals("facebook_login")) {
				String session = params.get("session_id");
				JSONObject user = path.equals("login") ? user(params.get("username")) : facebookUser(params.get("access_token"));
				String error = !sessions.containsKey(session) ? "Unknown session"
						: user == null || (path.equals("login") && !user.getString("password").equals(params.get("password"))) ? "Invalid username or password" : null;
				if (error == null) {
					sessions.put(session, user.getString("username"));
				}
				if (json && path.equals("login")) {
					ok(exchange, error == null ? new JSONObject().put("status", "ok") : new JSONObject().put("status", "error").put("description", error));
				} else if (error == null) {
					redirect(exchange, "/csm/login_success?session_id=" + session);
				} else {
					page(exchange, 403, loginForm(session, error));
				}
			} else if (!"".equals(sessions.getOrDefault(params.get("session_id"), "")) && (path.equals("login_form") || path.equals("signup"))) {
				redirect(exchange, "/csm/login_success?session_id=" + params.get("session_id"));
			} else if (path.equals("login_form")) {
				page(exchange, 200, loginForm(params.get("session_id"), ""));
			} else if (path.equals("signup")) {
				signup(exchange, params);
			} else if (path.equals("user_info") || path.equals("update_user_info")) {
				// a signed-in session is exchanged once for a new authentication id; update_user_info
				// (a purchase to verify) grants nothing: the store's receipts cannot be checked here;
				// the shop names the authentication id auth_id
				params.putIfAbsent("authentication_id", params.get("auth_id"));
				String username = tokens.get(params.get("authentication_id"));
				if (params.containsKey("session_id") && !"".equals(sessions.get(params.get("session_id")))) {
					username = sessions.remove(params.get("session_id"));
					params.put("authentication_id", username == null ? null : signIn(username));
				}
				if (username == null) {
					Backend.reply(exchange, 403, "application/json", new JSONObject().put("status", "error").put("description", "Not signed in").toString());
				} else {
					ok(exchange, userJson(user(username), params.get("authentication_id"), "2".equals(params.get("v")) ? 2 : 1));
				}
			} else if (path.equals("verify_client")) {
				int version = Integer.parseInt(params.getOrDefault("app_version", "0"));
				ok(exchange, version < data.getInt("min_app_version")
						? new JSONObject().put("status", "error").put("message", data.getJSONObject("update_message")) : new JSONObject().put("status", "ok"));
			} else if (path.equals("ip_to_country")) {
				Backend.reply(exchange, 200, "text/plain", data.getJSONObject("countries").optString(exchange.getRemoteAddress().getAddress().getHostAddress()));
			} else if (path.equals("push_notification_update")) {
				registrations.put(params.get("device_id"), params.get("registration_id"));
				ok(exchange, new JSONObject().put("status", "ok"));
			} else if (path.equals("tracker_input")) {
				new JSONObject(params.get("data"));
				ok(exchange, new JSONObject().put("status", "ok"));
			} else if (path.equals("device_validator")) {
				ok(exchange, new JSONObject().put("status", "error").put("description", "This device is not activated"));
			} else if (path.startsWith("mac/")) {
				Backend.reply(exchange, 403, "text/plain", "denied");
			} else if (path.endsWith("_success") || path.equals("subscription_renewal")) {
				page(exchange, 200, "<p>" + path.replace('_', ' ') + "</p>");
			} else {
				Backend.reply(exchange, 404, "text/plain", "no such call: " + path);
			}
		} catch (JSONException | RuntimeException e) {
			Backend.reply(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	/** New users sign up with username, password and age; the web flow then returns to its session */
	private static void signup(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
		String session = params.get("session_id");
		String username = params.get("username");
		if (username == null) {
			page(exchange, 200, "<form method='post' action='/csm/signup'><input type='hidden' name='session_id' value='" + session
					+ "'><input name='username'><input name='password' type='password'><input name='age'><button>Sign up</button></form>");
		} else if (user(username) != null || username.isEmpty() || !sessions.containsKey(session)) {
			page(exchange, 409, "<p>This username cannot be used</p>");
		} else {
			data.getJSONArray("users").put(new JSONObject().put("username", username).put("password", params.get("password"))
					.put("age", Integer.parseInt(params.getOrDefault("age", "0"))).put("subscriptions", new JSONArray()));
			sessions.put(session, username);
			redirect(exchange, "/csm/registration_success?session_id=" + session);
		}
	}

	private static String loginForm(String session, String error) {
		return "<p>" + error + "</p><form method='post' action='/csm/login'><input type='hidden' name='session_id' value='" + session
				+ "'><input name='username'><input name='password' type='password'><button>Log in</button></form>";
	}

	static JSONObject user(String username) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("username").equals(username)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject facebookUser(String accessToken) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).optString("facebook_token", null) != null && users.getJSONObject(i).getString("facebook_token").equals(accessToken)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The user JSON: the user, the tracker configuration, and each subscription of the user with
	 * its catalogue entry. A paid subscription is active until its "expires" date; a trial runs
	 * "days" from "started" and tells the seconds left. Version 2 adds api_version, server_time,
	 * and a "blocked" message for a subscription, or a whole user, that is blocked in the data.
	 */
	static JSONObject userJson(JSONObject user, String token, int apiVersion) throws JSONException {
		long now = System.currentTimeMillis();
		JSONObject reply = new JSONObject().put("status", "ok");
		reply.put("user", new JSONObject().put("username", user.getString("username")).put("authentication_id", token)
				.put("device_name", "").put("update_interval", String.valueOf(data.getLong("update_interval")))
				.put("age", String.valueOf(user.optInt("age"))).put("age_pin", user.optString("age_pin"))
				.put("user_min_age_pin_limit", String.valueOf(user.optInt("user_min_age_pin_limit")))
				.put("age_verification_enabled", String.valueOf(user.optBoolean("age_verification_enabled")))
				.put("android_publisher_license_key", data.getString("android_publisher_license_key")));
		reply.put("configuration", data.getJSONObject("configuration"));
		JSONArray subscriptions = new JSONArray();
		JSONArray held = user.getJSONArray("subscriptions");
		for (int i = 0; i < held.length(); i++) {
			JSONObject entry = held.getJSONObject(i);
			JSONObject subscription = new JSONObject(data.getJSONObject("subscriptions").getJSONObject(entry.getString("id")).toString());
			long ends = entry.has("started") ? iso(entry.getString("started")) + entry.getLong("days") * 86400000L : iso(entry.getString("expires"));
			subscription.put("id", entry.getString("id")).put("active", ends > now && !entry.has("blocked"))
					.put("expiration_date", String.valueOf(ends)).put("time_left", entry.has("started") ? String.valueOf(Math.max(0, (ends - now) / 1000)) : "")
					.put("hash", Integer.toHexString((token + entry.getString("id")).hashCode())).put("auth_info", "token=" + token);
			if (apiVersion == 2 && entry.has("blocked")) {
				subscription.put("message", new JSONObject().put("type", "blocked").put("title", "Not available").put("body", entry.getString("blocked")));
			}
			subscriptions.put(subscription);
		}
		reply.put("subscriptions", subscriptions);
		if (apiVersion == 2 && user.has("blocked")) {
			reply.put("message", new JSONObject().put("type", "blocked").put("title", "Not available").put("body", user.getString("blocked")));
		}
		if (apiVersion == 2) {
			reply.put("api_version", "2").put("server_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(now)));
		}
		return reply;
	}

	private static long iso(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(text).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void ok(HttpExchange exchange, JSONObject reply) throws IOException {
		Backend.reply(exchange, 200, "application/json", reply.toString());
	}

	private static void page(HttpExchange exchange, int status, String body) throws IOException {
		Backend.reply(exchange, status, "text/html", "<html><body>" + body + "</body></html>");
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		Backend.reply(exchange, 302, "text/html", "");
	}
}
