/*
 * Stand-in for com.tencent.weibo.api.T_API of the Tencent weibo SDK, which cannot be had here: the
 * signed calls of the QQ weibo open API that the app makes (user info, post text, post text with a
 * picture). Each call goes over HTTP to the provider at the base in System property hibuzz.qq
 * (default the provider's address) with the OAuth 2 parameters of the signed-in user, and returns
 * the provider's answer as it came (JSON: ret 0 is success, data holds the result).
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class T_API {
	private static final String CRLF = "\r\n";

	private static String base() {
		return System.getProperty("hibuzz.qq", "http://open.t.qq.com/");
	}

	/** The signed-in user's profile (nick, head, openid, ...). */
	public String getUserInfo(OAuthV2 oauth, String format) throws Exception {
		Map<String, String> params = common(oauth, format, "");
		return send(new URL(base() + "api/user/info?" + encode(params)), "GET", null, null);
	}

	/** Posts a text. */
	public String add(OAuthV2 oauth, String format, String content, String clientip) throws Exception {
		Map<String, String> params = common(oauth, format, clientip);
		params.put("content", content);
		byte[] body = encode(params).getBytes("UTF-8");
		return send(new URL(base() + "api/t/add"), "POST", "application/x-www-form-urlencoded; charset=UTF-8", body);
	}

	/** Posts a text with the picture at picpath (multipart, the picture in part "pic"). */
	public String addPic(OAuthV2 oauth, String format, String content, String clientip, String picpath)
			throws Exception {
		Map<String, String> params = common(oauth, format, clientip);
		params.put("content", content);
		File pic = new File(picpath);
		String boundary = "----T_API" + Long.toHexString(System.nanoTime());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.entrySet()) {
			body.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + e.getKey() + "\""
					+ CRLF + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF).getBytes("UTF-8"));
			body.write(e.getValue().getBytes("UTF-8"));
			body.write(CRLF.getBytes("UTF-8"));
		}
		body.write(("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"pic\"; filename=\""
				+ pic.getName() + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF)
				.getBytes("UTF-8"));
		InputStream in = new FileInputStream(pic);
		try {
			copy(in, body);
		} finally {
			in.close();
		}
		body.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8"));
		return send(new URL(base() + "api/t/add_pic"), "POST", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}

	private static Map<String, String> common(OAuthV2 oauth, String format, String clientip) {
		if (oauth == null || oauth.getAccessToken() == null) {
			throw new IllegalStateException("not authorised");
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("format", format);
		params.put("oauth_consumer_key", oauth.getClientId());
		params.put("access_token", oauth.getAccessToken());
		params.put("openid", oauth.getOpenid() == null ? "" : oauth.getOpenid());
		params.put("clientip", clientip == null ? "" : clientip);
		params.put("oauth_version", "2.a");
		params.put("scope", "all");
		return params;
	}

	private static String encode(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String send(URL url, String method, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				try {
					copy(in, answer);
				} finally {
					in.close();
				}
			}
			String text = answer.toString("UTF-8");
			if (code >= 400) {
				throw new IOException("HTTP " + code + ": " + text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
