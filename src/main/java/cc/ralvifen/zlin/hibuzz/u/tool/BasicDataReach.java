/*
 * Finds the device's position and the city at that position. getSItude takes the newer of the GPS
 * and network providers' last-known fixes and returns its coordinates as strings.
 * getCurrentAddressJson sends those strings to the geocoding address through HttpTool and keeps
 * the reply only when it parses as a JSON object. getJsonValue then pulls a named value, such as
 * the city name, out of that reply with a depth-first search. The only state is the Context given
 * at construction, which the location lookup needs.
 */
package cc.ralvifen.zlin.hibuzz.u.tool;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基础数据获取: 当前位置(经纬度)与所在城市
 * The position is the newest last-known fix of the GPS or network provider. The city comes from a
 * reverse-geocoding service: GET base + "?latlng=" + lat + "," + lng answers a JSON object whose
 * "LocalityName" names the city. The base address is the setting hibuzz.geo.
 */
public class BasicDataReach {

	/**
	 * Read once when the class is loaded, so changing the system property later has no effect on
	 * this value.
	 */
	public static final String GEO_BASE_URL = System.getProperty("hibuzz.geo",
			"https://maps.googleapis.com/maps/api/geocode/json");

	private Context context;

	/**
	 * 经纬度, 以字符串保存(与UserInfo一致)
	 */
	public static class SItude {
		public String latitude;
		public String longitude;
	}

	public BasicDataReach(Context context) {
		this.context = context;
	}

	/**
	 * @return the position of the newest last-known fix, or null when neither provider has one
	 *         or location access is refused
	 */
	public SItude getSItude() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		String[] providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				// A fix replaces the current best only when it is strictly newer, so on equal
				// times the GPS fix, checked first, stays.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// A refused provider is logged and skipped, so the other provider can still supply
				// a fix.
				Log.i("mylog", "location " + provider + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				// 设备没有该provider
				Log.i("mylog", "location " + provider + ": " + e.getMessage());
			}
		}
		if (best == null) {
			return null;
		}
		SItude situde = new SItude();
		situde.latitude = String.valueOf(best.getLatitude());
		situde.longitude = String.valueOf(best.getLongitude());
		return situde;
	}

	/**
	 * Asks the geocoding service for the address at the position.
	 * @return the address JSON text, or null when the request fails or the reply is no JSON object
	 */
	public String getCurrentAddressJson(String latitude, String longitude) {
		if (latitude == null || longitude == null) {
			return null;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("url", GEO_BASE_URL);
		// Both parts are trimmed so no spaces reach the joined value; HttpTool URL-encodes it, so
		// "31.2" and "121.4" go out as latlng=31.2%2C121.4.
		params.put("latlng", latitude.trim() + "," + longitude.trim());
		try {
			// Method 1 makes HttpTool send a GET with the parameters appended to GEO_BASE_URL as a
			// query string.
			String json = HttpTool.sendRequest(params, 1);
			// The reply is parsed here only as a check; the caller gets the original text and
			// parses it again, for example through getJsonValue.
			return MjsonFormat.formatSimpleObject(json) == null ? null : json;
		} catch (_HttpException e) {
			Log.e("mylog", "geo: " + e, e);
			return null;
		}
	}

	/**
	 * @return the text of the first value named key, searched through nested objects and arrays,
	 *         or null when json is no JSON object or holds no such key
	 */
	public String getJsonValue(String json, String key) {
		JSONObject object = MjsonFormat.formatSimpleObject(json);
		if (object == null || key == null) {
			return null;
		}
		return findValue(object, key);
	}

	private String findValue(Object node, String key) {
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			// A key that is present with a JSON null value does not count as found, so the search
			// goes on into the other members.
			if (object.has(key) && !object.isNull(key)) {
				// optString turns numbers and nested values into text, so a number 42 comes back
				// as "42".
				return object.optString(key);
			}
			// Members are visited in the order JSONObject.keys() gives, so when several nested
			// objects hold the key, that order decides which one wins.
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String value = findValue(object.opt(keys.next()), key);
				if (value != null) {
					return value;
				}
			}
		} else if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++) {
				String value = findValue(array.opt(i), key);
				if (value != null) {
					return value;
				}
			}
		}
		// Strings, numbers and other leaf values hold no keys, so they end this branch of the
		// search.
		return null;
	}
}
