// The server replacement: a stand-in for the app's real server (not the original), written from
// the protocol catalogue. Only the JDK's com.sun.net.httpserver and Gson. It serves on 127.0.0.1:
//   POST/GET/PUT /service?action=<ACTION>   (params from the query string and a form-urlencoded body)
//   GET /uploadfiles/<name>                  (files stored by uploadFile and the seed's placeholder images)
// All data lives in memory for as long as the server runs, seeded from stubs/server/seed.json.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
	public static final int DEFAULT_PORT = 18080;
	public static final String SEED_PROPERTY = "stubserver.seed";
	static final String DEFAULT_SEED = "stubs/server/seed.json";
	/** An 8x8 PNG written for every image file name the seed mentions, so seeded pictures load. */
	private static final byte[] PLACEHOLDER = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mP4cCABK2IYWhIAt8WEAWWu9JYAAAAASUVORK5CYII=");

	private final HttpServer http;
	private final ExecutorService pool;
	private final Path uploadDir;
	private final String seedText;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private volatile Actions actions;

	private StubServer(int port, String seedPath) throws IOException {
		seedText = new String(Files.readAllBytes(resolveSeed(seedPath)), StandardCharsets.UTF_8);
		uploadDir = Files.createTempDirectory("stubserver-uploads");
		writePlaceholders();
		actions = new Actions(new Store(seedText, gson), gson, uploadDir);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	// ---- static API for tests ----

	/** Starts on 127.0.0.1:port (0 = any free port) with the default seed (system property stubserver.seed overrides). */
	public static StubServer start(int port) throws IOException { return new StubServer(port, null); }

	public static StubServer start(int port, String seedPath) throws IOException { return new StubServer(port, seedPath); }

	public int getPort() { return http.getAddress().getPort(); }

	public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

	/** Drops everything published and every token; data is the seed again. Uploaded files stay. */
	public void reset() { actions = new Actions(new Store(seedText, gson), gson, uploadDir); }

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] files = uploadDir.toFile().listFiles();
		if (files != null) for (File f : files) f.delete();
		uploadDir.toFile().delete();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer s = new StubServer(port, args.length > 1 ? args[1] : null);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stub server on " + s.getBaseUrl() + " (uploads in " + s.uploadDir + ")");
	}

	// ---- setup ----

	private static Path resolveSeed(String seedPath) throws IOException {
		if (seedPath == null) seedPath = System.getProperty(SEED_PROPERTY);
		if (seedPath != null) return Paths.get(seedPath);
		Path p = Paths.get(DEFAULT_SEED);
		if (Files.isRegularFile(p)) return p;
		if (Files.isRegularFile(Paths.get("seed.json"))) return Paths.get("seed.json");
		throw new IOException("seed file not found: " + p.toAbsolutePath());
	}

	private void writePlaceholders() throws IOException {
		Matcher m = Pattern.compile("/uploadfiles/([A-Za-z0-9_\\-]+\\.(?:jpg|jpeg|png|gif))").matcher(seedText);
		while (m.find()) Files.write(uploadDir.resolve(m.group(1)), PLACEHOLDER);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/uploadfiles/")) {
				serveFile(ex, path.substring("/uploadfiles/".length()));
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			Map<String, String> params = new LinkedHashMap<>();
			parseInto(params, ex.getRequestURI().getRawQuery());
			String action = params.get("action");
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			boolean form = ct == null ? !"PUT".equals(ex.getRequestMethod()) : ct.toLowerCase().contains("x-www-form-urlencoded");
			if (!"uploadFile".equals(action) && form && body.length > 0) {
				parseInto(params, new String(body, StandardCharsets.UTF_8));
			}
			if (action == null) action = params.get("action");
			if (action == null) {
				String last = path.substring(path.lastIndexOf('/') + 1);
				int dot = last.indexOf('.');
				action = dot >= 0 ? last.substring(0, dot) : last;
			}
			params.remove("action");
			send(ex, 200, "application/json; charset=utf-8", actions.handle(action, params, body).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			String json = gson.toJson(Actions.envelope(1, "服务器内部错误: " + t, null));
			send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		Path f = uploadDir.resolve(name.isEmpty() ? "-" : name).normalize();
		if (!name.matches("[A-Za-z0-9_.\\-]+") || !f.startsWith(uploadDir) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain; charset=utf-8", ("not found: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, contentType(name), Files.readAllBytes(f));
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "jpg": case "jpeg": return "image/jpeg";
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "aac": return "audio/aac";
		case "mp3": return "audio/mpeg";
		case "amr": return "audio/amr";
		case "mp4": return "video/mp4";
		default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Splits k=v pairs on '&'; decodes leniently (upload params arrive unencoded). Empty and "null" count as absent. */
	static void parseInto(Map<String, String> params, String raw) {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (k.isEmpty()) continue;
			if (v.isEmpty() || "null".equals(v)) params.remove(k);
			else params.put(k, v);
		}
	}

	/** '+' is a space, a valid %XX is a byte, anything else stays as it is. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '+') out.write(' ');
			else if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
				out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
				i += 2;
			} else out.write(b[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) { return Character.digit((char) c, 16); }
}
