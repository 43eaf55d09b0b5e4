/*
 * Turns server text into org.json values without throwing. Each method trims the text before
 * parsing, so surrounding whitespace is accepted. Blank input and parse errors both become null,
 * which leaves callers a single null check.
 */
package cc.ralvifen.zlin.hibuzz.u.tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将服务器返回的字符串转换为JSON; null, 空串或格式不对时返回null
 */
public class MjsonFormat {

	public static JSONObject formatSimpleObject(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json.trim());
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray formatSimpleArray(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return new JSONArray(json.trim());
		} catch (JSONException e) {
			return null;
		}
	}
}
