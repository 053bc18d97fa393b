package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EPG server: {@code GET /epg/<name>.json} answers the programmes of the feed's
 * livestream whose epg_url has that path. Its epg_id picks a day plan in data/epg/schedule.json
 * (titles, descriptions and minutes), played from each midnight over and over and cut at the next;
 * the days run from epg_past days before today to epg_future days on (today among them), in this
 * machine's time zone. With {@code date=<ms>} (BackgroundLoader's day to load) only the day holding
 * that instant, when it lies in those days. The reply is {"totalHits", "pageSize",
 * "content": [{"type": "program", "uid", "txt": [{"title", "desc"}], "start", "end", "img"}]},
 * times in ISO 8601 with offset. A path that no livestream names is not found (404).
 */
public final class Epg {

	private static final DateTimeFormatter ISO_8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	static void install(Backend backend) {
		backend.server.createContext("/epg/", Backend.handler(Epg::answer));
	}

	private static void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		JSONObject channel = null;
		for (JSONObject entry : Search.entries().values()) {
			if (entry.optString("epg_url").endsWith(path)) {
				channel = entry;
			}
		}
		if (channel == null) {
			Backend.reply(exchange, 404, "text/plain", "no channel has this EPG: " + path);
			return;
		}
		String epgId = channel.getString("epg_id");
		JSONArray plan = new JSONObject(Backend.readData("epg/schedule.json")).getJSONArray(epgId);
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		String date = Backend.query(exchange).get("date");
		LocalDate wanted = date == null ? null : Instant.ofEpochMilli(Long.parseLong(date)).atZone(zone).toLocalDate();
		List<JSONObject> programmes = new ArrayList<>();
		LocalDate last = today.plusDays(channel.optInt("epg_future"));
		for (LocalDate day = today.minusDays(channel.optInt("epg_past")); day.isBefore(last); day = day.plusDays(1)) {
			if (wanted != null && !wanted.equals(day)) {
				continue;
			}
			ZonedDateTime start = day.atStartOfDay(zone);
			ZonedDateTime midnight = day.plusDays(1).atStartOfDay(zone);
			for (int i = 0; start.isBefore(midnight); i = (i + 1) % plan.length()) {
				JSONObject slot = plan.getJSONObject(i);
				ZonedDateTime end = start.plusMinutes(slot.getInt("minutes"));
				end = end.isAfter(midnight) ? midnight : end;
				JSONObject txt = new JSONObject().put("title", slot.getString("title")).put("desc", slot.optString("desc"));
				JSONObject img = new JSONObject().put("type", "thumbnail").put("url", Feed.URL + "img/epg/" + epgId + "-" + i + ".png");
				programmes.add(new JSONObject().put("type", "program").put("uid", epgId + "-" + start.toEpochSecond())
						.put("txt", new JSONArray().put(txt)).put("start", ISO_8601.format(start)).put("end", ISO_8601.format(end))
						.put("img", new JSONArray().put(img)));
				start = end;
			}
		}
		Backend.reply(exchange, 200, "application/json", Search.result(programmes, 0, programmes.size()));
	}
}
