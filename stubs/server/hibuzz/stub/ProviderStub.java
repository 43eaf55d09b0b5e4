/*
 * Stand-ins for the outside services the app reaches besides its own server, served on this
 * machine by the test server (StubServer calls install once):
 *  - /sina/ : the Sina weibo open platform (OAuth 2 authorisation page, users/show, statuses
 *             update and upload);
 *  - /qq/   : the Tencent (QQ) weibo open platform (OAuth 2 authorisation page, user/info, t/add
 *             and t/add_pic);
 *  - /geo/  : a reverse-geocoding service (?latlng=lat,lng -> {"LocalityName": ...}, the nearest city of
 *             a small table of city centres).
 * Accounts, tokens and posts are kept in memory. A user signs in on the authorisation page by
 * name (parameter "user"); the page then issues a fresh token for that user and redirects to the
 * app's redirect_uri with the token after '#'. Every API call checks its token.
 */
package hibuzz.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves in-memory imitations of the two weibo platforms and a reverse geocoder, all sharing one
 * lock over the account, grant and post tables. The only way in is authorize, which creates the
 * account on first use and a fresh grant, so the API handlers, which look up grants by token, only
 * work after it. Unlike the real platforms, signing in takes no password and asks for no consent.
 * Posts are kept only in memory, and posts() hands tests a copy of them.
 */
public class ProviderStub {

	/** Lifetime of an issued token, seconds. */
	public static final long TOKEN_SECONDS = 7 * 24 * 3600;

	/** One post made through a provider's posting API. */
	public static final class Post {
		public final String provider; // "sina" or "qq"
		public final long id;
		public final String userName;
		public final String text;
		public final long time; // seconds

		Post(String provider, long id, Account account, String text) {
			this.provider = provider;
			this.id = id;
			this.userName = account.name;
			this.text = text;
			this.time = System.currentTimeMillis() / 1000;
		}
	}

	static final class Account {
		final String provider, name, id;

		Account(String provider, String name, String id) {
			this.provider = provider;
			this.name = name;
			this.id = id;
		}
	}

	static final class Grant {
		final Account account;
		final String clientId;
		final long expiresAt; // millis

		Grant(Account account, String clientId) {
			this.account = account;
			this.clientId = clientId;
			this.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
		}
	}

	private static final Object LOCK = new Object();
	private static final SecureRandom RANDOM = new SecureRandom();
	// provider + ":" + user name -> account
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	// provider + ":" + user id -> account
	private static final Map<String, Account> accountsById = new HashMap<String, Account>();
	private static final Map<String, Grant> grants = new HashMap<String, Grant>();
	private static final List<Post> posts = new ArrayList<Post>();
	private static long nextSinaUid = 1000000001L;
	private static long nextPostId = 3500000000000001L;
	private static volatile String base = "";

	/** City centres for /geo/: name, latitude, longitude. */
	static final Object[][] CITIES = {
			{ "北京市", 39.9042, 116.4074 }, { "上海市", 31.2304, 121.4737 }, { "广州市", 23.1291, 113.2644 },
			{ "深圳市", 22.5431, 114.0579 }, { "杭州市", 30.2741, 120.1551 }, { "南京市", 32.0603, 118.7969 },
			{ "天津市", 39.3434, 117.3616 }, { "成都市", 30.5728, 104.0668 }, { "重庆市", 29.5630, 106.5516 },
			{ "武汉市", 30.5928, 114.3055 }, { "西安市", 34.3416, 108.9398 }, { "苏州市", 31.2989, 120.5853 },
			{ "厦门市", 24.4798, 118.0894 }, { "沈阳市", 41.8057, 123.4315 }, { "哈尔滨市", 45.8038, 126.5350 },
			{ "昆明市", 25.0389, 102.7183 } };

	/**
	 * Registers /sina/, /qq/ and /geo/ on the server; the settings hibuzz.sina, hibuzz.qq and
	 * hibuzz.geo are then its address + "sina/", "qq/" and "geo/".
	 */
	public static void install(HttpServer server) {
		java.net.InetAddress host = server.getAddress().getAddress();
		base = "http://" + (host.isAnyLocalAddress() ? "127.0.0.1" : host.getHostAddress()) + ":"
				+ server.getAddress().getPort() + "/";
		server.createContext("/sina/", new Handler() {
			void handle(Request r) throws Exception {
				sina(r);
			}
		});
		server.createContext("/qq/", new Handler() {
			void handle(Request r) throws Exception {
				qq(r);
			}
		});
		server.createContext("/geo/", new Handler() {
			void handle(Request r) throws Exception {
				geo(r);
			}
		});
	}

	/** The posts made so far, oldest first. */
	public static List<Post> posts() {
		synchronized (LOCK) {
			return new ArrayList<Post>(posts);
		}
	}

	/**
	 * Signs user in on the authorisation page at authorizeUrl (the address the app loads into its
	 * web view) and returns the address the page redirects to (the app's callback with the token).
	 */
	public static String redirectFor(String authorizeUrl, String user) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				authorizeUrl + (authorizeUrl.indexOf('?') < 0 ? "?" : "&") + "user=" + enc(user)).openConnection();
		conn.setInstanceFollowRedirects(false);
		try {
			int code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			if (code != 302 || location == null) {
				throw new IOException("authorize answered " + code);
			}
			return location;
		} finally {
			conn.disconnect();
		}
	}

	// ---------------------------------------------------------------- Sina

	private static void sina(Request r) throws Exception {
		String path = r.path.substring("/sina/".length());
		if (path.equals("oauth2/authorize")) {
			authorize(r, "sina");
		} else if (path.equals("2/users/show.json")) {
			Grant g = sinaGrant(r);
			if (g == null) {
				return;
			}
			Account user;
			synchronized (LOCK) {
				user = accountsById.get("sina:" + r.param("uid"));
			}
			if (user == null) {
				sinaError(r, 400, 20003, "User does not exists!");
				return;
			}
			r.json(200, sinaUser(user));
		} else if (path.equals("2/statuses/update.json") || path.equals("2/statuses/upload.json")) {
			if (!r.method.equals("POST")) {
				sinaError(r, 405, 10021, "HTTP method is not suported for this request!");
				return;
			}
			Grant g = sinaGrant(r);
			if (g == null) {
				return;
			}
			String status = r.param("status");
			if (status == null || status.trim().length() == 0) {
				sinaError(r, 400, 20008, "content is null!");
				return;
			}
			if (path.equals("2/statuses/upload.json") && (r.file == null || r.file.length == 0)) {
				sinaError(r, 400, 20007, "does multipart has image?");
				return;
			}
			Post post = addPost("sina", g.account, status);
			JSONObject o = new JSONObject();
			o.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(post.time * 1000)));
			o.put("id", post.id);
			o.put("idstr", String.valueOf(post.id));
			o.put("text", post.text);
			o.put("user", sinaUser(g.account));
			r.json(200, o);
		} else {
			sinaError(r, 404, 10014, "Request api not found!");
		}
	}

	private static JSONObject sinaUser(Account a) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", Long.parseLong(a.id));
		o.put("idstr", a.id);
		o.put("screen_name", a.name);
		o.put("name", a.name);
		return o;
	}

	/** The grant of the request's token (parameter access_token or header "Authorization: OAuth2 ..."), or null after an error answer. */
	private static Grant sinaGrant(Request r) throws Exception {
		String token = r.param("access_token");
		String auth = r.exchange.getRequestHeaders().getFirst("Authorization");
		if ((token == null || token.length() == 0) && auth != null && auth.startsWith("OAuth2 ")) {
			token = auth.substring("OAuth2 ".length()).trim();
		}
		Grant g = grant("sina", token);
		if (g == null) {
			sinaError(r, 401, 21332, "invalid_access_token");
		}
		return g;
	}

	private static void sinaError(Request r, int status, int code, String message) throws Exception {
		JSONObject o = new JSONObject();
		o.put("error", message);
		o.put("error_code", code);
		o.put("request", r.path);
		r.json(status, o);
	}

	// ---------------------------------------------------------------- QQ

	private static void qq(Request r) throws Exception {
		String path = r.path.substring("/qq/".length());
		if (path.equals("cgi-bin/oauth2/authorize")) {
			authorize(r, "qq");
		} else if (path.equals("api/user/info")) {
			Grant g = qqGrant(r);
			if (g == null) {
				return;
			}
			JSONObject data = new JSONObject();
			data.put("name", g.account.name);
			data.put("nick", g.account.name);
			data.put("openid", g.account.id);
			data.put("head", base + "qq/head/" + g.account.id);
			qqAnswer(r, 0, 0, "ok", data);
		} else if (path.equals("api/t/add") || path.equals("api/t/add_pic")) {
			if (!r.method.equals("POST")) {
				qqAnswer(r, 1, 0, "POST required", null);
				return;
			}
			Grant g = qqGrant(r);
			if (g == null) {
				return;
			}
			String content = r.param("content");
			if (content == null || content.trim().length() == 0) {
				qqAnswer(r, 1, 0, "content is empty", null);
				return;
			}
			if (path.equals("api/t/add_pic") && (r.file == null || r.file.length == 0)) {
				qqAnswer(r, 1, 0, "pic is empty", null);
				return;
			}
			Post post = addPost("qq", g.account, content);
			JSONObject data = new JSONObject();
			data.put("id", String.valueOf(post.id));
			data.put("time", post.time);
			qqAnswer(r, 0, 0, "ok", data);
		} else if (path.startsWith("head/")) {
			head(r, "qq", path.substring("head/".length()));
		} else {
			r.text(404, "text/plain", "not found");
		}
	}

	/** The grant of the request's token; its openid and app key must match. Null after an error answer. */
	private static Grant qqGrant(Request r) throws Exception {
		Grant g = grant("qq", r.param("access_token"));
		if (g == null) {
			qqAnswer(r, 3, 36, "access_token is invalid", null);
			return null;
		}
		if (!g.account.id.equals(r.param("openid"))) {
			qqAnswer(r, 3, 37, "openid does not match access_token", null);
			return null;
		}
		if (!g.clientId.equals(r.param("oauth_consumer_key"))) {
			qqAnswer(r, 3, 38, "oauth_consumer_key does not match access_token", null);
			return null;
		}
		return g;
	}

	private static void qqAnswer(Request r, int ret, int errcode, String msg, JSONObject data) throws Exception {
		JSONObject o = new JSONObject();
		o.put("ret", ret);
		o.put("errcode", errcode);
		o.put("msg", msg);
		o.put("data", data == null ? JSONObject.NULL : data);
		r.json(200, o);
	}

	// ---------------------------------------------------------------- shared parts

	/**
	 * GET client_id, redirect_uri, response_type=token, user [, state]: a fresh token for that user,
	 * 302 to redirect_uri#access_token=...
	 */
	private static void authorize(Request r, String provider) throws Exception {
		String clientId = r.param("client_id");
		String redirect = r.param("redirect_uri");
		String state = r.param("state");
		// Any client_id and any redirect_uri are accepted. OAuth 2 platforms check both against a
		// registered app and refuse unknown clients or redirect addresses; nothing here does.
		if (clientId == null || clientId.length() == 0 || redirect == null || redirect.length() == 0) {
			r.text(400, "text/plain; charset=UTF-8", "invalid_request: client_id and redirect_uri are required");
			return;
		}
		// Only the OAuth 2 implicit flow is served, so a request for response_type=code is
		// refused, although the real platforms also offer the authorization-code flow.
		if (!"token".equals(r.param("response_type"))) {
			r.text(400, "text/plain; charset=UTF-8", "unsupported_response_type");
			return;
		}
		String user = r.param("user");
		if (user == null || user.trim().length() == 0) {
			r.text(400, "text/plain; charset=UTF-8", "user required");
			return;
		}
		user = user.trim();
		String token = newToken();
		Account account;
		synchronized (LOCK) {
			account = accounts.get(provider + ":" + user);
			if (account == null) {
				String id = provider.equals("sina") ? String.valueOf(nextSinaUid++) : newOpenid();
				account = new Account(provider, user, id);
				accounts.put(provider + ":" + user, account);
				accountsById.put(provider + ":" + id, account);
			}
			grants.put(token, new Grant(account, clientId));
		}
		StringBuilder fragment = new StringBuilder();
		fragment.append("access_token=").append(token).append("&expires_in=").append(TOKEN_SECONDS);
		if (provider.equals("qq")) {
			fragment.append("&openid=").append(account.id).append("&openkey=").append(newToken().substring(0, 16).toUpperCase(Locale.US));
		} else {
			fragment.append("&remind_in=").append(TOKEN_SECONDS).append("&uid=").append(account.id);
		}
		if (state != null) {
			fragment.append("&state=").append(enc(state));
		}
		r.redirect(redirect + "#" + fragment);
	}

	private static Grant grant(String provider, String token) {
		if (token == null || token.length() == 0) {
			return null;
		}
		synchronized (LOCK) {
			Grant g = grants.get(token);
			if (g == null || !g.account.provider.equals(provider)) {
				return null;
			}
			if (g.expiresAt < System.currentTimeMillis()) {
				grants.remove(token);
				return null;
			}
			return g;
		}
	}

	private static Post addPost(String provider, Account account, String text) {
		synchronized (LOCK) {
			Post post = new Post(provider, nextPostId++, account, text);
			posts.add(post);
			return post;
		}
	}

	/** The head picture of a known user: a plain square whose colour follows the user id. */
	private static void head(Request r, String provider, String id) throws Exception {
		Account a;
		synchronized (LOCK) {
			a = accountsById.get(provider + ":" + id);
		}
		if (a == null) {
			r.text(404, "text/plain", "not found");
			return;
		}
		int[] palette = { 0x2e7d32, 0x1565c0, 0xc62828, 0x6a1b9a, 0xef6c00, 0x00838f };
		int c = palette[(a.id.hashCode() & 0x7fffffff) % palette.length];
		r.send(200, "image/png", StubServer.png(48, 48, new Color(c)));
	}

	// ---------------------------------------------------------------- reverse geocoding

	/** GET /geo/?latlng=lat,lng -> {"LocalityName": name of the nearest city centre}. */
	private static void geo(Request r) throws Exception {
		String latlng = r.param("latlng");
		double lat, lng;
		try {
			String[] parts = latlng.split(",");
			lat = Double.parseDouble(parts[0].trim());
			lng = Double.parseDouble(parts[1].trim());
			// Any point on Earth gets one of the sixteen cities in CITIES, however far away it
			// lies, while a real reverse geocoder names the place that is actually there.
			if (parts.length != 2 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
				throw new IllegalArgumentException();
			}
		} catch (Exception e) {
			JSONObject o = new JSONObject();
			o.put("error", "latlng=lat,lng required");
			r.json(400, o);
			return;
		}
		String city = null;
		double best = Double.MAX_VALUE;
		for (Object[] row : CITIES) {
			double d = distanceKm(lat, lng, (Double) row[1], (Double) row[2]);
			if (d < best) {
				best = d;
				city = (String) row[0];
			}
		}
		JSONObject o = new JSONObject();
		o.put("LocalityName", city);
		r.json(200, o);
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- helpers

	private static String newToken() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static String newOpenid() {
		String id;
		do {
			id = newToken().toUpperCase(Locale.US);
		} while (accountsById.containsKey("qq:" + id));
		return id;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One request: its query and form (urlencoded or multipart) parameters and uploaded file. */
	static final class Request {
		final HttpExchange exchange;
		final String method;
		final String path;
		final Map<String, String> params;
		final byte[] file; // the file part of a multipart body, or null

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			this.method = exchange.getRequestMethod().toUpperCase(Locale.US);
			this.path = exchange.getRequestURI().getPath();
			byte[][] file = new byte[1][];
			this.params = StubServer.params(exchange, file);
			this.file = file[0];
		}

		String param(String key) {
			return params.get(key);
		}

		void json(int status, JSONObject o) throws IOException {
			text(status, "application/json; charset=UTF-8", o.toString());
		}

		void text(int status, String type, String text) throws IOException {
			send(status, type, text.getBytes(StandardCharsets.UTF_8));
		}

		void send(int status, String type, byte[] data) throws IOException {
			StubServer.send(exchange, status, type, data);
		}

		void redirect(String location) throws IOException {
			exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		}
	}

	private abstract static class Handler implements HttpHandler {
		abstract void handle(Request r) throws Exception;

		public void handle(HttpExchange exchange) throws IOException {
			try {
				handle(new Request(exchange));
			} catch (Exception e) {
				try {
					byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(500, msg.length);
					exchange.getResponseBody().write(msg);
				} catch (IOException ignored) {
					// the answer was already under way
				}
			} finally {
				exchange.close();
			}
		}
	}
}
