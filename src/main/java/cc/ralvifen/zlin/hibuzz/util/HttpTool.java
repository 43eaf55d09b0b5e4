/*
 * Sends one form request with HttpURLConnection and returns the body as a String. sendRequest
 * builds the query with encodeParams and opens the connection through openConnection. For GET it
 * appends the query to the address; otherwise it writes the query as the POST body. It then hands
 * the connection to readResponse, which checks the status and decodes the bytes with the charset
 * from charsetOf. HttpToolMulti reuses openConnection, readResponse and CHARSET, so the timeouts
 * and the status rule apply to uploads too. Every I/O failure becomes a _HttpException, and the
 * connection is disconnected in every case.
 */
package cc.ralvifen.zlin.hibuzz.util;

import cc.ralvifen.zlin.hibuzz.u.e._HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 表单请求: the map carries the address under "url"; every other entry with a non-null value is
 * sent as a UTF-8 form parameter. The caller's map is not changed.
 */
public class HttpTool {

	static final String CHARSET = "UTF-8";
	static final int CONNECT_TIMEOUT = 15000;
	static final int READ_TIMEOUT = 30000;

	/**
	 * @param params 请求参数, with the address under "url"
	 * @param method 1: GET with the parameters as query string; otherwise (2) POST
	 *               application/x-www-form-urlencoded
	 * @return the response body, as sent
	 * @throws _HttpException no address, no connection, I/O failure or a status other than 2xx
	 */
	public static String sendRequest(Map<String, String> params, int method) throws _HttpException {
		String url = params.get("url");
		if (url == null || url.length() == 0) {
			throw new _HttpException("请求地址为空");
		}
		HttpURLConnection conn = null;
		try {
			String query = encodeParams(params);
			if (method == 1) {
				if (query.length() > 0) {
					url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
				}
				conn = openConnection(url);
				conn.setRequestMethod("GET");
			} else {
				// The body is encoded before the connection opens, so its exact byte length is
				// known for setFixedLengthStreamingMode.
				byte[] body = query.getBytes(CHARSET);
				conn = openConnection(url);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + CHARSET);
				// With a fixed length the body is streamed instead of buffered, and writing a
				// different number of bytes than body.length makes the write fail.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			return readResponse(conn);
		} catch (IOException e) {
			// The message carries the address as sent, including any GET query, because url was
			// extended above.
			throw new _HttpException("网络请求失败: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * name=value pairs joined by '&', URL-encoded in UTF-8; "url" and null values are left out.
	 */
	static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Parameters follow the map's iteration order, and for a HashMap that is not the order in
		// which they were put.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key == null || value == null || key.equals("url")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder writes a space as '+' and turns non-ASCII characters into UTF-8 percent
			// escapes, so "a b" becomes "a+b".
			sb.append(URLEncoder.encode(key, CHARSET)).append('=')
					.append(URLEncoder.encode(value, CHARSET));
		}
		return sb.toString();
	}

	static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// Caching is turned off so every call reaches the server.
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	/**
	 * The body of a 2xx response, decoded with the charset the response names (UTF-8 if none).
	 */
	static String readResponse(HttpURLConnection conn) throws IOException, _HttpException {
		int code = conn.getResponseCode();
		// Only 2xx counts as success; for any other code the body is never read.
		if (code < 200 || code >= 300) {
			throw new _HttpException("服务器返回错误: " + code + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// toString(String) decodes with the named charset, and charsetOf only returns names that
		// are supported.
		return bytes.toString(charsetOf(conn.getContentType()));
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// substring(8) skips "charset=" and quotes are removed, so text/html;
					// charset="ISO-8859-1" yields ISO-8859-1.
					String cs = part.substring(8).trim().replace("\"", "");
					try {
						// A name that is legal but not supported also falls through, to a later
						// part or to UTF-8.
						if (java.nio.charset.Charset.isSupported(cs)) {
							return cs;
						}
					} catch (Exception e) {
						// an illegal name falls back to UTF-8
					}
				}
			}
		}
		return CHARSET;
	}
}
