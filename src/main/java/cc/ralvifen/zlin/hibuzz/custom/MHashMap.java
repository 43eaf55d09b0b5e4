/*
 * Request parameter map whose put drops the key when the value is null, returning what remove
 * returns. Example: put("old_id", null) after put("old_id", "5") leaves no old_id and returns "5".
 */
package cc.ralvifen.zlin.hibuzz.custom;

import java.util.HashMap;

/**
 * 请求参数表: a HashMap in which putting a null value removes the key, so a parameter the caller
 * has no value for (for example old_id or new_id of pingBlogGetList) is left out of the request
 * instead of being sent as "null".
 */
public class MHashMap extends HashMap<String, String> {

	private static final long serialVersionUID = 2012062901L;

	@Override
	public String put(String key, String value) {
		if (value == null) {
			return remove(key);
		}
		return super.put(key, value);
	}
}
