/*
 * Downloads a picture over HTTP and decodes it into a Bitmap in one blocking call. The whole body
 * is read into memory first, so decoding sees complete data. Every failure ends in null rather
 * than an exception, and the connection is always released.
 */
package cc.ralvifen.zlin.hibuzz.u.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通过http获取图片
 * getBitmap blocks until the picture is read, so it is called from worker threads only; the
 * callers hand the result to the UI thread themselves.
 */
public class HttpImageHelper {

	private static final int TIMEOUT = 10000;

	/**
	 * @return the decoded picture, or null for an empty URL, a failed request, a non-200 answer
	 *         or data that is not an image
	 */
	public static Bitmap getBitmap(String url) {
		// The literal text "null" counts as no address, the same as null or a blank string.
		if (url == null || url.trim().length() == 0 || url.equals("null")) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.trim()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			// Any status other than 200 gives null, including the other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i("mylog", "image " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			byte[] data = out.toByteArray();
			if (data.length == 0) {
				return null;
			}
			// decodeByteArray itself returns null when the bytes are not in an image format it
			// knows.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.e("mylog", "image " + url + ": " + e, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
