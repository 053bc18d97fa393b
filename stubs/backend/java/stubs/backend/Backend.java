package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Stand-in for the servers the app talks to (analytics collector, feed, CSM, ...): a small HTTP
 * server on 127.0.0.1:{@link #PORT} that answers from the data files in stubs/backend/data.
 * Each part of it lives in a class of its own in this package and is installed by {@link #start()}.
 */
public final class Backend {

	public static final int PORT = Integer.getInteger("backend.port", 8765);
	public static final String BASE = "http://127.0.0.1:" + PORT;

	private static Backend instance;

	public final HttpServer server;

	private Backend(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the stand-in once per JVM and returns it. Each Robolectric sandbox loads this class
	 * anew: the one whose server does not hold the port (kept in the system properties) takes it over.
	 */
	public static synchronized Backend start() throws IOException {
		if (instance == null || System.getProperties().get(Backend.class.getName()) != instance.server) {
			if (System.getProperties().get(Backend.class.getName()) instanceof HttpServer) {
				((HttpServer) System.getProperties().get(Backend.class.getName())).stop(0);
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			instance = new Backend(server);
			Collector.install(instance);
			Feed.install(instance);
			Symphony.install(instance);
			Csm.install(instance);
			Epg.install(instance);
			Search.install(instance);
			SmartMemory.install(instance);
			server.start();
			System.getProperties().put(Backend.class.getName(), server);
		}
		return instance;
	}

	/** Stops the stand-in (the offline tests). */
	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			System.getProperties().remove(Backend.class.getName(), instance.server);
			instance = null;
		}
	}

	public static File dataFile(String name) {
		return new File(System.getProperty("backend.data", "stubs/backend/data"), name);
	}

	public static String readData(String name) throws IOException {
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A part's answer to a request, read from JSON data */
	interface Answer {
		void answer(HttpExchange exchange) throws IOException, JSONException;
	}

	/** The handler for a part's answer: a JSON fault is an I/O fault, a malformed number in the request a bad request (400) */
	static HttpHandler handler(Answer answer) {
		return exchange -> {
			try {
				answer.answer(exchange);
			} catch (JSONException exception) {
				throw new IOException(exception);
			} catch (NumberFormatException exception) {
				reply(exchange, 400, "text/plain", "bad number");
			}
		};
	}
}
