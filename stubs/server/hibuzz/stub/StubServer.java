package hibuzz.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's own HTTP server (every URL that util/PingRequests builds under its base
 * address), which cannot be had. It listens on 127.0.0.1 only, keeps its state in memory (see Api),
 * seeded from the file named by the system property hibuzz.seed, and serves uploaded and
 * placeholder images under /files/.
 */
public class StubServer {

	private final HttpServer http;
	private final ExecutorService pool;
	private final File files;
	private final Api api;
	private int uploads = 0;

	private StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "hibuzz-stub");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		files = Files.createTempDirectory("hibuzz-files").toFile();
		api = new Api(this, new File(System.getProperty("hibuzz.seed", "stubs/server/seed.json")));
		http.createContext("/xapi/app/", this::handleApi);
		http.createContext("/files/", this::handleFile);
		ProviderStub.install(http);
	}

	/** Starts the server on the given port of 127.0.0.1 (0 = any free port). */
	public static StubServer start(int port) {
		try {
			StubServer server = new StubServer(port);
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("seed: " + e, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The API base address, the value of the system property hibuzz.api. */
	public String base() {
		return "http://127.0.0.1:" + port() + "/xapi/app/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		File[] kept = files.listFiles();
		for (int i = 0; kept != null && i < kept.length; i++)
			kept[i].delete();
		files.delete();
	}

	/** The last code "sent" to the phone, or null. */
	public String smsCode(String phone) {
		synchronized (api) {
			return api.codes.get(phone);
		}
	}

	/** Adds a user; returns the uid. */
	public int addUser(String name, String phone, String email, String password) {
		synchronized (api) {
			return api.addUser(name, phone, email, password).uid;
		}
	}

	/** Publishes a version of the app for the os ("a"): ver_check answers it from now on. */
	public void publishVersion(String os, String ver, String download) {
		synchronized (api) {
			try {
				api.seed.getJSONObject("versions").put(os, new org.json.JSONObject().put("ver", ver).put("download", download));
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The contents of the app feedback kept so far, oldest first. */
	public List<String> feedbackContents() {
		synchronized (api) {
			List<String> out = new ArrayList<String>();
			for (int i = 0; i < api.feedbacks.size(); i++)
				out.add(api.feedbacks.get(i).optString("content"));
			return out;
		}
	}

	String fileUrl(String name) {
		return "http://127.0.0.1:" + port() + "/files/" + name;
	}

	/** Writes a plain solid-colour PNG placeholder named name. */
	void placeholder(String name, String colour, int w, int h) throws IOException {
		Files.write(new File(files, name).toPath(), png(w, h, Color.decode(colour)));
	}

	/** A PNG of w x h pixels of the one colour c. */
	static byte[] png(int w, int h, Color c) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Keeps an uploaded image; returns its file name, or null when the data is not an image. */
	synchronized String saveUpload(byte[] data) throws IOException {
		if (data == null || data.length == 0 || ImageIO.read(new ByteArrayInputStream(data)) == null)
			return null;
		String ext = (data[0] & 0xff) == 0xff ? "jpg" : data[0] == 'G' ? "gif" : data[0] == 'B' ? "bmp" : "png";
		String name = "upload" + (++uploads) + "." + ext;
		Files.write(new File(files, name).toPath(), data);
		return name;
	}

	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File f = new File(files, name);
		if (name.contains("/") || name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
				: name.endsWith(".bmp") ? "image/bmp" : "image/jpeg";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private void handleApi(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/xapi/app/".length());
			byte[][] file = new byte[1][];
			Map<String, String> params = params(ex, file);
			String answer;
			synchronized (api) {
				answer = api.handle(path, params, file[0]);
			}
			if (answer == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, answer.startsWith("<html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
						answer.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/**
	 * The parameters of a request: its query's, then its body's (urlencoded, or the string fields of
	 * a multipart body, whose file part goes to file[0]).
	 */
	static Map<String, String> params(HttpExchange ex, byte[][] file) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		form(ex.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			multipart(body, type, params, file);
		else
			form(new String(body, StandardCharsets.UTF_8), params);
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Adds the pairs of an application/x-www-form-urlencoded string (UTF-8). */
	private static void form(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty())
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body: string fields go to params, the file part to file[0]. */
	private static void multipart(byte[] body, String type, Map<String, String> params, byte[][] file) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 keeps one char per byte, so the file bytes survive the round trip
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delim))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String content = part.substring(head + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = attr(headers, "name");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (attr(headers, "filename") != null)
				file[0] = bytes;
			else if (name != null)
				params.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String attr(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"?([^\";\r\n]*)\"?").matcher(headers);
		return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
	}
}
