package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the smart-memory server at {@link #URL} (the url of the home screen's smart-memory
 * section): {@code type=set} with authentication_id, content_id, timems, durationms (and
 * playlist_id) remembers, in memory, how far that user watched the item and answers
 * {"status": "ok"}; {@code type=get} with authentication_id answers the user's items, last watched
 * first, as the feed's entries (see {@link Search}) with "timems", "durationms" and "playlist_id"
 * added: {"totalHits", "pageSize", "content"}. Items the feed does not hold are left out.
 * No authentication_id, a set without content_id or another type is refused (400).
 */
public final class SmartMemory {

	public static final String URL = Backend.BASE + "/smartmemory";

	/** Per authentication id: the positions by content id, oldest first */
	private static final Map<String, LinkedHashMap<String, Map<String, String>>> positions = new HashMap<>();

	static void install(Backend backend) {
		backend.server.createContext("/smartmemory", Backend.handler(SmartMemory::answer));
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = Backend.query(exchange);
		String user = query.get("authentication_id");
		String type = query.get("type");
		String content = query.get("content_id");
		if (user == null || !("get".equals(type) || "set".equals(type) && content != null)) {
			Backend.reply(exchange, 400, "text/plain", "needs authentication_id and type get, or type set with content_id");
			return;
		}
		positions.putIfAbsent(user, new LinkedHashMap<String, Map<String, String>>());
		LinkedHashMap<String, Map<String, String>> watched = positions.get(user);
		if (type.equals("set")) {
			watched.remove(content);
			watched.put(content, query);
			Backend.reply(exchange, 200, "application/json", new JSONObject().put("status", "ok").toString());
			return;
		}
		Map<String, JSONObject> entries = Search.entries();
		List<JSONObject> items = new ArrayList<>();
		for (Map<String, String> position : watched.values()) {
			JSONObject entry = entries.get(position.get("content_id"));
			if (entry != null) {
				items.add(0, entry.put("timems", position.get("timems")).put("durationms", position.get("durationms"))
						.put("playlist_id", position.get("playlist_id")));
			}
		}
		Backend.reply(exchange, 200, "application/json", Search.result(items, 0, items.size()));
	}
}
