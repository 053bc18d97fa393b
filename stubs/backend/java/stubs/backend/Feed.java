package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the home-screen feed server, at {@link #URL}: {@code /feed/<path>} serves the data
 * file feed/<path> (the feeds, the datasets.json index, media). An image the feed names that has
 * no file is drawn: a small PNG in a colour taken from its name. {@code ?status=403} (or 408, ...)
 * answers with that status and no body, as an overloaded or refusing server would.
 * {@code -Dbackend.feed=<folder>} serves feed/<folder>/ in place of the configured feed/main/.
 */
public final class Feed {

	public static final String URL = Backend.BASE + "/feed/";

	static void install(Backend backend) {
		backend.server.createContext("/feed/", Feed::handle);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = Backend.query(exchange);
		String path = exchange.getRequestURI().getPath().substring(1);
		if (path.startsWith("feed/main/")) {
			path = "feed/" + System.getProperty("backend.feed", "main") + path.substring("feed/main".length());
		}
		File file = Backend.dataFile(path);
		if (query.containsKey("status")) {
			Backend.reply(exchange, Integer.parseInt(query.get("status")), "text/plain", new byte[0]);
		} else if (path.contains("..")) {
			Backend.reply(exchange, 400, "text/plain", "bad path");
		} else if (file.isFile()) {
			Backend.reply(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
		} else if (path.endsWith(".png")) {
			Backend.reply(exchange, 200, "image/png", image(path));
		} else {
			Backend.reply(exchange, 404, "text/plain", "no such file: " + path);
		}
	}

	private static String contentType(String path) {
		return path.endsWith(".json") ? "application/json" : path.endsWith(".xml") ? "application/xml"
				: path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
	}

	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(path.hashCode() & 0xffffff).getRGB();
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
