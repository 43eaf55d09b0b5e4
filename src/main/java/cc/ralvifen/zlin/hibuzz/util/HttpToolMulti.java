/*
 * Uploads one file with a multipart/form-data POST and returns the server's answer through
 * HttpTool.readResponse. The text parts, the file part's header and the closing boundary are all
 * built in memory first. That way the total length is known before connecting, and the request can
 * be streamed with a fixed length while the file is copied straight from disk. Connection
 * settings, the status check and response decoding all come from HttpTool. I/O failures become
 * _HttpException, and the connection is always disconnected.
 */
package cc.ralvifen.zlin.hibuzz.util;

import cc.ralvifen.zlin.hibuzz.u.e._HttpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * 上传文件: a multipart/form-data POST to the map's "url". Every other entry with a non-null value
 * goes as a text part (UTF-8 bytes), then the file as one file part. The caller's map is not changed.
 */
public class HttpToolMulti {

	// The field name of the file part when the caller names none
	private static final String DEFAULT_FILE_FIELD = "Filedata";

	private static final String CRLF = "\r\n";

	/**
	 * Uploads the file under the field name "Filedata".
	 */
	public static String sendRequest(Map<String, String> params, File file) throws _HttpException {
		return sendRequest(params, file, DEFAULT_FILE_FIELD);
	}

	/**
	 * @param params    请求参数, with the address under "url"
	 * @param file      the file to upload
	 * @param fileField the form field name of the file part
	 * @return the response body, as sent
	 * @throws _HttpException no address, unreadable file, no connection, I/O failure or a status
	 *                        other than 2xx
	 */
	public static String sendRequest(Map<String, String> params, File file, String fileField)
			throws _HttpException {
		String url = params.get("url");
		if (url == null || url.length() == 0) {
			throw new _HttpException("请求地址为空");
		}
		// isFile rejects directories and missing paths before any connection is made.
		if (file == null || !file.isFile()) {
			throw new _HttpException("上传文件不存在: " + file);
		}
		// A random UUID with its dashes removed gives a boundary that is unlikely to appear inside
		// the file or the values.
		String boundary = "----hibuzz" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (key == null || value == null || key.equals("url")) {
					continue;
				}
				// Each text part is a boundary line, a Content-Disposition header, a blank line,
				// the value and CRLF; that CRLF belongs to the delimiter before the next boundary.
				write(head, "--" + boundary + CRLF);
				write(head, "Content-Disposition: form-data; name=\"" + quote(key) + "\"" + CRLF);
				write(head, CRLF);
				write(head, value);
				write(head, CRLF);
			}
			// The type is guessed from the file name's extension alone, so "a.jpg" gives
			// image/jpeg and an unknown extension gives application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (type == null) {
				type = "application/octet-stream";
			}
			write(head, "--" + boundary + CRLF);
			write(head, "Content-Disposition: form-data; name=\"" + quote(fileField)
					+ "\"; filename=\"" + quote(file.getName()) + "\"" + CRLF);
			write(head, "Content-Type: " + type + CRLF);
			write(head, CRLF);
			byte[] headBytes = head.toByteArray();
			// The tail ends the file content with CRLF and then closes the body with the boundary
			// followed by "--".
			byte[] tailBytes = (CRLF + "--" + boundary + "--" + CRLF).getBytes(HttpTool.CHARSET);

			conn = HttpTool.openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The length is the long sum of the header bytes, the file size and the tail bytes, so
			// the file must keep its size until the copy below ends or the bytes written no longer
			// match.
			conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(headBytes);
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				out.write(tailBytes);
			} finally {
				out.close();
			}
			return HttpTool.readResponse(conn);
		} catch (IOException e) {
			throw new _HttpException("文件上传失败: " + url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void write(ByteArrayOutputStream out, String s) throws IOException {
		out.write(s.getBytes(HttpTool.CHARSET));
	}

	// A quote or line break would end the header value early
	private static String quote(String s) {
		// For example, a name a"b is sent as a%22b.
		return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}
}
