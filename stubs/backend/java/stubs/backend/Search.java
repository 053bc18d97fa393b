package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the search server at {@link #URL} (csm_search_path; the feed's search containers
 * and catalog genres point here too): {@code GET /search?q=&type=&genre=&start=} answers the
 * entries of the feed (data feed/main/homescreen.json, each uid once, the clips of playlists and
 * seasons included, search links left out) whose title or description holds q in any case, whose
 * type is one of the comma-separated types ("event" is a product, a "content:" prefix is dropped)
 * and whose genre in data/search.json is genre; an absent parameter matches every entry. The reply
 * is the page from start (default 0): {"totalHits", "pageSize" (from search.json),
 * "content": [feed entries]}, as MediaItemFactory.parse reads it.
 */
public final class Search {

	public static final String URL = Backend.BASE + "/search";
	static final String FEED = "feed/main/homescreen.json";

	static void install(Backend backend) {
		backend.server.createContext("/search", Backend.handler(Search::answer));
	}

	private static void answer(HttpExchange exchange) throws IOException, JSONException {
		Map<String, String> query = Backend.query(exchange);
		String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		List<String> types = new ArrayList<>();
		for (String type : query.getOrDefault("type", "").split(",")) {
			type = type.trim().replace("content:", "");
			if (!type.isEmpty()) {
				types.add(type.equals("event") ? "product" : type);
			}
		}
		JSONObject table = new JSONObject(Backend.readData("search.json"));
		String genre = query.get("genre");
		int start = Integer.parseInt(query.getOrDefault("start", "0"));
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject entry : entries().values()) {
			JSONObject txt = entry.optJSONArray("txt") == null ? null : entry.getJSONArray("txt").optJSONObject(0);
			String words = txt == null ? "" : (txt.optString("title") + " " + txt.optString("desc")).toLowerCase(Locale.ROOT);
			if (words.contains(text) && (types.isEmpty() || types.contains(entry.optString("type")))
					&& (genre == null || genre.equals(table.getJSONObject("genres").optString(entry.optString("uid"))))) {
				hits.add(entry);
			}
		}
		Backend.reply(exchange, 200, "application/json", result(hits, start, table.getInt("pageSize")));
	}

	/** {"totalHits", "pageSize", "content"}: the hits from start, at most pageSize of them */
	static String result(List<JSONObject> hits, int start, int pageSize) throws JSONException {
		JSONArray content = new JSONArray();
		for (int i = Math.max(start, 0); i < hits.size() && i < start + pageSize; i++) {
			content.put(hits.get(i));
		}
		return new JSONObject().put("totalHits", hits.size()).put("pageSize", pageSize).put("content", content).toString();
	}

	/** The feed's entries by uid: every section's, and the clips of playlists and seasons; no search links */
	static Map<String, JSONObject> entries() throws IOException, JSONException {
		Map<String, JSONObject> entries = new LinkedHashMap<>();
		JSONArray pages = new JSONObject(Backend.readData(FEED)).getJSONArray("pages");
		for (int p = 0; p < pages.length(); p++) {
			JSONArray sections = pages.getJSONObject(p).getJSONArray("sections");
			for (int s = 0; s < sections.length(); s++) {
				add(entries, sections.getJSONObject(s).optJSONArray("content"), null);
			}
		}
		return entries;
	}

	/** Adds the entries of content; a clip in a playlist has no type of its own and gets type */
	private static void add(Map<String, JSONObject> entries, JSONArray content, String type) throws JSONException {
		for (int i = 0; content != null && i < content.length(); i++) {
			JSONObject entry = content.getJSONObject(i);
			if (type != null) {
				entry.put("type", type);
			}
			if (!entry.optString("type").equals("search") && !entries.containsKey(entry.optString("uid"))) {
				entries.put(entry.optString("uid"), entry);
			}
			add(entries, entry.optJSONArray("clips"), "clip");
			add(entries, entry.optJSONArray("seasons"), null);
		}
	}
}
