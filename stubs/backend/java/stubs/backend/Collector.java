package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the playback-analytics collector (the tracker's STLZ_MESSAGEFRONT_URL), at
 * {@link #URL}: {@code /check?ckey=} answers "true" for the keys in data/collector-keys.txt and
 * "false" for others; {@code /?sclav=..&log=<event JSON>} records the event.
 */
public final class Collector {

	public static final String URL = Backend.BASE + "/collector";
	/** Keys asked about and events received, in order. */
	public static final List<String> checked = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	static void install(Backend backend) {
		backend.server.createContext("/collector/", Collector::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = Backend.query(exchange);
		if (exchange.getRequestURI().getPath().equals("/collector/check")) {
			String key = query.get("ckey");
			checked.add(key);
			List<String> keys = Arrays.asList(Backend.readData("collector-keys.txt").split("\\s+"));
			Backend.reply(exchange, 200, "text/plain", String.valueOf(keys.contains(key)));
		} else if (query.containsKey("sclav") && query.containsKey("log")) {
			events.add(query.get("log"));
			Backend.reply(exchange, 200, "image/gif", new byte[0]);
		} else {
			Backend.reply(exchange, 400, "text/plain", "no event");
		}
	}
}
