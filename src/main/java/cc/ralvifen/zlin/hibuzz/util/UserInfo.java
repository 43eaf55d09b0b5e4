/*
 * Keeps the signed-in user's session in static fields for the whole process, reached through
 * static getters and setters. getUid is the only link to storage: it restores the uid from prefs
 * "setting" when none is set. Every other value is lost when the process ends and starts again at
 * its initial value. The location setters turn null into "", so readers never get null for
 * latitude, longitude or city. Name, phone, username and password keep whatever is passed, null
 * included.
 */
package cc.ralvifen.zlin.hibuzz.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * 当前会话的用户状态. Everything lives in static fields for the life of the process; worker
 * threads write some of them, so they are volatile.
 */
public class UserInfo {

	/**
	 * 0 means no user, and getUid treats it as not set yet.
	 */
	private static volatile int uid = 0;
	private static volatile boolean login = false;
	private static volatile boolean startService = false;
	private static volatile boolean location = false;
	// Server clock in milliseconds; 0 means not fetched yet
	private static volatile long serverTime = 0;
	// Time of the last version check in milliseconds; 0 means none yet
	private static volatile long today = 0;
	private static volatile String latitude = "";
	private static volatile String longitude = "";
	private static volatile String city = "";
	private static volatile String name = "";
	private static volatile String phone = "";
	private static volatile String username = "";
	private static volatile String password = "";
	private static volatile JSONArray array_style;

	/**
	 * The uid set in this process. When none is set (0), for example after the process was
	 * restarted, the uid stored in prefs "setting" by the last sign-in is restored, but only while
	 * "isRegister" is true there, as MainActivity does on start-up.
	 */
	public static int getUid(Context context) {
		// With a null context nothing is read and the field is returned as it is. A stored uid of
		// 0 leaves it unset, so the prefs are read again on the next call.
		if (uid == 0 && context != null) {
			SharedPreferences prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
			if (prefs.getBoolean("isRegister", false)) {
				uid = prefs.getInt("uid", 0);
			}
		}
		return uid;
	}

	public static void setUid(int uid) {
		// Setting 0 clears the session's uid, so the next getUid with a context reads the prefs
		// again.
		UserInfo.uid = uid;
	}

	public static boolean isLogin() {
		return login;
	}

	public static void setLogin(boolean login) {
		UserInfo.login = login;
	}

	public static boolean isStartService() {
		return startService;
	}

	public static void setStartService(boolean startService) {
		UserInfo.startService = startService;
	}

	public static boolean isLocation() {
		return location;
	}

	public static void setLocation(boolean location) {
		UserInfo.location = location;
	}

	public static long getServerTime() {
		return serverTime;
	}

	public static void setServerTime(long serverTime) {
		UserInfo.serverTime = serverTime;
	}

	public static long getToday() {
		return today;
	}

	public static void setToday(long today) {
		UserInfo.today = today;
	}

	public static String getLatitude() {
		return latitude;
	}

	public static void setLatitude(String latitude) {
		// null becomes "", which keeps these location fields from ever being null.
		UserInfo.latitude = latitude == null ? "" : latitude;
	}

	public static String getLongitude() {
		return longitude;
	}

	public static void setLongitude(String longitude) {
		UserInfo.longitude = longitude == null ? "" : longitude;
	}

	/**
	 * Never null: "" until a city is known.
	 */
	public static String getCity() {
		return city;
	}

	public static void setCity(String city) {
		UserInfo.city = city == null ? "" : city;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		// Stored as given; unlike the location setters, null is not replaced.
		UserInfo.name = name;
	}

	public static String getPhone() {
		return phone;
	}

	public static void setPhone(String phone) {
		UserInfo.phone = phone;
	}

	public static String getUsername() {
		return username;
	}

	public static void setUsername(String username) {
		UserInfo.username = username;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		UserInfo.password = password;
	}

	/**
	 * The event styles fetched at start-up; null until set.
	 */
	public static JSONArray getArray_style() {
		return array_style;
	}

	public static void setArray_style(JSONArray array_style) {
		UserInfo.array_style = array_style;
	}
}
