package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the access-check server the Symphony resolver asks, at {@link #URL}:
 * {@code GET /symphony/<stream>?authenticationid=<id>} looks the id up in the "ids" of
 * data/symphony.json and the stream path in its "streams". An unknown id is refused (403), an
 * unknown stream is not found (404); a known one answers its "url" plus a token made from id and
 * path, as a JSON string, or as bare text when its "reply" is "text".
 */
public final class Symphony {

	public static final String URL = Backend.BASE + "/symphony/";

	static void install(Backend backend) {
		backend.server.createContext("/symphony/", Backend.handler(Symphony::answer));
	}

	private static void answer(HttpExchange exchange) throws IOException, JSONException {
		String id = Backend.query(exchange).get("authenticationid");
		String path = exchange.getRequestURI().getPath();
		JSONObject table = new JSONObject(Backend.readData("symphony.json"));
		JSONObject stream = table.getJSONObject("streams").optJSONObject(path);
		JSONArray ids = table.getJSONArray("ids");
		boolean known = false;
		for (int i = 0; i < ids.length(); i++) {
			known |= ids.getString(i).equals(id);
		}
		if (!known) {
			Backend.reply(exchange, 403, "text/plain", "access denied");
		} else if (stream == null) {
			Backend.reply(exchange, 404, "text/plain", "no such stream: " + path);
		} else {
			String url = stream.getString("url");
			if (!url.isEmpty()) {
				url += "?token=" + Integer.toHexString((id + path).hashCode());
			}
			boolean text = stream.optString("reply").equals("text");
			Backend.reply(exchange, 200, text ? "text/plain" : "application/json", text ? url : JSONObject.quote(url));
		}
	}
}
