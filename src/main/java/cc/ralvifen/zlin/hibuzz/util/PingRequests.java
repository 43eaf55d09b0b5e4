/*
 * Builds the parameter map for each server request: every static method makes a new string map,
 * puts the request parameters under their wire names, and adds the full endpoint address under the
 * key "url". One map therefore carries both the address and the values to send. Most addresses are
 * API_BASE_URL plus a fixed path, and API_BASE_URL is read from the system properties once, when
 * the class is first initialized. Two methods target other hosts and also add a "METHOD" key set
 * to "GET"; no other method sets that key. The constant is the only shared state, so the methods
 * can be called in any order, and each returned map belongs to the caller alone.
 */
package cc.ralvifen.zlin.hibuzz.util;

import cc.ralvifen.zlin.hibuzz.custom.MHashMap;

import java.util.HashMap;

/**
 * Holds only static builders and one constant, so an instance would carry no state; every method
 * below is independent. Because "url" shares the map with the parameters, a parameter key named
 * "url" would overwrite the address.
 */
public class PingRequests {

	// Common prefix of the app's own API endpoints; the setting hibuzz.api points it elsewhere
	private static final String API_BASE_URL = System.getProperty("hibuzz.api", "https://www.meetapp.example/xapi/app/");

	/**
	 * Uses a plain HashMap rather than MHashMap, as pingLogin and pingMeetingDetails also do. With
	 * the default base, the only entry is "url" mapped to API_BASE_URL + "o/time", and nothing is
	 * taken from the caller.
	 */
	public static HashMap<String, String> pingServerTime() {
		String url = API_BASE_URL + "o/time";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", url);
		return map;
	}

	/**
	 * Stores the four arguments unchanged and adds fixed "os" and "info" entries. Since this is a
	 * plain HashMap, a null argument is kept as a null value rather than rejected.
	 */
	public static HashMap<String, String> pingLogin(String username,
			String password, String device_no, String ip) {
		String url = API_BASE_URL + "i/home/md_user/login";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		map.put("os", "a");
		map.put("device_no", device_no);
		map.put("info", "");
		map.put("url", url);
		map.put("ip", ip);
		return map;
	}

	/**
	 * Carries the phone number, the SMS code and the new password under "phone", "sms" and
	 * "password", each stored exactly as passed.
	 */
	public static HashMap<String, String> pingLoginResetPassword(String phone,
			String sms, String password) {
		String url = API_BASE_URL + "i/home/md_user/reset_password";
		HashMap<String, String> map = new MHashMap();
		map.put("phone", phone);
		map.put("sms", sms);
		map.put("password", password);
		map.put("url", url);
		return map;
	}

	/**
	 * The boolean only controls whether one extra entry is added; the phone number is always
	 * included.
	 */
	public static HashMap<String, String> pingRegisterSendMsg(String phone,
			boolean type) {
		String url = API_BASE_URL + "o/home/md_user/sms";
		HashMap<String, String> map = new MHashMap();
		map.put("phone", phone);
		// When type is false, no "type" key exists at all, so the map holds only "phone" and
		// "url". When it is true, "type" is set to "password".
		if (type) {
			map.put("type", "password");
		}
		map.put("url", url);
		return map;
	}

	/**
	 * The code is sent under "sms_number", not the "sms" key used by pingLoginResetPassword, so
	 * the two builders are not interchangeable.
	 */
	public static HashMap<String, String> pingRegisterVerifyMsg(String phone,
			String sms_number) {
		String url = API_BASE_URL + "i/home/md_user/sms_verify";
		HashMap<String, String> map = new MHashMap();
		map.put("phone", phone);
		map.put("sms_number", sms_number);
		map.put("url", url);
		return map;
	}

	/**
	 * Each of the six string arguments maps to a key of the same name with no checks. The phone
	 * number goes out as "mobile" here, while the SMS builders use "phone".
	 */
	public static HashMap<String, String> pingRegisterUser(String email,
			String mobile, String truename, String company, String position,
			String password) {
		String url = API_BASE_URL + "i/home/md_user/register";
		HashMap<String, String> map = new MHashMap();
		map.put("email", email);
		map.put("mobile", mobile);
		map.put("truename", truename);
		map.put("company", company);
		map.put("position", position);
		map.put("password", password);
		map.put("url", url);
		return map;
	}

	public static HashMap<String, String> pingPrimaryGalleryAct() {
		String url = API_BASE_URL + "o/event/md_event/ad_event";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	public static HashMap<String, String> pingPrimaryTitle() {
		String url = API_BASE_URL + "o/home/md_user/1000_event";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	/**
	 * The int uid is turned into text with String.valueOf, so 1024 becomes "1024" and a negative
	 * id such as -5 becomes "-5".
	 */
	public static HashMap<String, String> pingPrimaryMines(int uid) {
		String url = API_BASE_URL + "o/event/md_event/main";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		return map;
	}

	/**
	 * The conditions array is read by position and must hold at least nine elements, or indexing
	 * throws ArrayIndexOutOfBoundsException; any elements past index 8 are ignored. Worked case:
	 * {"1", "", "", "", "2", "20", "0", "0", "7"} puts "2" under "page", "20" under "count" and
	 * "7" under "uid".
	 */
	public static HashMap<String, String> pingMeetingList(String[] conditions) {
		String url = API_BASE_URL + "o/event/md_event/events";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("type", conditions[0]);
		map.put("date", conditions[1]);
		map.put("city", conditions[2]);
		map.put("search", conditions[3]);
		map.put("page", conditions[4]);
		map.put("count", conditions[5]);
		map.put("is_joinIn", conditions[6]);
		map.put("is_attention", conditions[7]);
		map.put("uid", conditions[8]);
		return map;
	}

	/**
	 * The cancel argument is sent under the key "is", not "cancel", so callers must match the
	 * server's name rather than the parameter name.
	 */
	public static HashMap<String, String> pingMeetingListActionEvent(int uid,
			String id, String action, String cancel) {
		String url = API_BASE_URL + "i/event/md_event/event_action";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("id", id);
		map.put("action", action);
		map.put("is", cancel);
		return map;
	}

	public static HashMap<String, String> pingMeetingListStyle() {
		String url = API_BASE_URL + "o/event/md_event/event_class";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	/**
	 * Sends the given type string unchanged as the single filter beside the address.
	 */
	public static HashMap<String, String> pingMeetingListCity(String type) {
		String url = API_BASE_URL + "o/event/md_event/city";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("type", type);
		return map;
	}

	public static HashMap<String, String> pingMeetingListSearchKey(String key) {
		String url = API_BASE_URL + "o/event/md_event/search_key";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("key", key);
		return map;
	}

	/**
	 * Uses a plain HashMap like pingServerTime and pingLogin; the numeric uid is converted to text
	 * and the event id is passed through as given.
	 */
	public static HashMap<String, String> pingMeetingDetails(int uid, String id) {
		String url = API_BASE_URL + "o/event/md_event/eventinfo";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", String.valueOf(uid));
		map.put("id", id);
		map.put("url", url);
		return map;
	}

	/**
	 * The page and count strings go through without parsing or range checks; for example, "2" and
	 * "20" are sent exactly as those strings.
	 */
	public static HashMap<String, String> pingMeetingDetails_Attendee(
			String id, String page, String count) {
		String url = API_BASE_URL + "o/event/md_event/event_joinuser";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("page", page);
		map.put("count", count);
		map.put("id", id);
		return map;
	}

	/**
	 * Needs only the event id; no user id is included.
	 */
	public static HashMap<String, String> pingMeetingDetails_Docent(String id) {
		String url = API_BASE_URL + "o/event/md_event/teacher";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("id", id);
		return map;
	}

	public static HashMap<String, String> pingFeedbackActionList(int uid,
			String id) {
		String url = API_BASE_URL + "o/event/md_event/event_feedback";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("id", id);
		return map;
	}

	/**
	 * The theme array must hold at least six elements. Elements 0 to 4 become "a" to "e" and
	 * element 5 becomes "bz"; a shorter array throws ArrayIndexOutOfBoundsException, and longer
	 * arrays have their extra elements ignored.
	 */
	public static HashMap<String, String> pingFeedbackActionSubmit(int uid,
			String id, String[] theme) {
		String url = API_BASE_URL + "i/event/md_event/do_event_feedback";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("id", id);
		map.put("a", theme[0]);
		map.put("b", theme[1]);
		map.put("c", theme[2]);
		map.put("d", theme[3]);
		map.put("e", theme[4]);
		map.put("bz", theme[5]);
		return map;
	}

	/**
	 * Has no parameters, so every call returns a map with the same single "url" entry.
	 */
	public static HashMap<String, String> pingLiveBroadcast() {
		String url = API_BASE_URL + "o/event/md_event/eventing";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	public static HashMap<String, String> pingLiveBroadcastImg(String id) {
		String url = API_BASE_URL + "o/event/md_event/get_event_pic";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("id", id);
		return map;
	}

	public static HashMap<String, String> pingLiveBroadcastInfo(String id) {
		String url = API_BASE_URL + "o/event/md_event/event_simple";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("id", id);
		return map;
	}

	/**
	 * Pages through the user's dialogs; page and count are forwarded as strings, while uid is
	 * converted from int.
	 */
	public static HashMap<String, String> pingMinesMainDialog(int uid,
			String page, String count) {
		String url = API_BASE_URL + "o/home/md_me/dialog";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("page", page);
		map.put("count", count);
		return map;
	}

	/**
	 * Pairs the caller's numeric uid with other_uid, which is already text, to pick one
	 * conversation. pingMinesMainMsgUnread sends the same two keys to a different path.
	 */
	public static HashMap<String, String> pingMinesMainMsgCount(int uid,
			String other_uid) {
		String url = API_BASE_URL + "o/home/md_me/count_msg";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		return map;
	}

	public static HashMap<String, String> pingMinesMainMsgUnread(int uid,
			String other_uid) {
		String url = API_BASE_URL + "o/home/md_me/msgs";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		return map;
	}

	/**
	 * Adds paging to the uid and other_uid pair, so four values plus the address go out.
	 */
	public static HashMap<String, String> pingMinesMainMsgDetails(int uid,
			String other_uid, String page, String count) {
		String url = API_BASE_URL + "o/home/md_me/dialog_info";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		map.put("page", page);
		map.put("count", count);
		return map;
	}

	/**
	 * Both ints are converted with String.valueOf, so a count of 3 is sent as "3".
	 */
	public static HashMap<String, String> pingShake(int uid, int count) {
		String url = API_BASE_URL + "i/home/md_me/shake";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("count", String.valueOf(count));
		return map;
	}

	/**
	 * The message text is stored unchanged under "content"; no length or emptiness check is made
	 * here.
	 */
	public static HashMap<String, String> pingMinesMsgSendARecord(int uid,
			String other_uid, String content) {
		String url = API_BASE_URL + "i/home/md_me/send_dialog";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		map.put("content", content);
		return map;
	}

	/**
	 * The record id is passed through as given, together with the numeric uid.
	 */
	public static HashMap<String, String> pingMinesMsgDeleteRecord(int uid,
			String id) {
		String url = API_BASE_URL + "o/home/md_me/delete_message";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("id", id);
		return map;
	}

	/**
	 * Uses the same uid/page/count layout as pingMinesMainFans; only the path differs.
	 */
	public static HashMap<String, String> pingMinesMainAttention(int uid,
			String page, String count) {
		String url = API_BASE_URL + "o/home/md_me/attention";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("page", page);
		map.put("count", count);
		return map;
	}

	public static HashMap<String, String> pingMinesMainFans(int uid,
			String page, String count) {
		String url = API_BASE_URL + "o/home/md_me/fans";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("page", page);
		map.put("count", count);
		return map;
	}

	public static HashMap<String, String> pingFriendInfo(int uid, String other_uid) {
		String url = API_BASE_URL + "o/home/md_user/other_userinfo";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		return map;
	}

	public static HashMap<String, String> pingPersonalInfo(int uid) {
		String url = API_BASE_URL + "o/home/md_user/userinfo";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		return map;
	}

	/**
	 * All six strings, including is_public, go under keys that match their parameter names, with
	 * no checks or conversion.
	 */
	public static HashMap<String, String> pingPersonalInfoSet(int uid,
			String uname, String company, String position, String email,
			String mobile, String is_public) {
		String url = API_BASE_URL + "i/home/md_user/set_userinfo";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("uname", uname);
		map.put("company", company);
		map.put("position", position);
		map.put("email", email);
		map.put("mobile", mobile);
		map.put("is_public", is_public);
		return map;
	}

	/**
	 * Holds only "url" and "uid"; any image data has to be supplied apart from this map.
	 */
	public static HashMap<String, String> pingPersonalHeaderUpload(int uid) {
		String url = API_BASE_URL + "i/home/md_user/set_userface";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		return map;
	}

	public static HashMap<String, String> pingPersonalGetPassword(int uid) {
		String url = API_BASE_URL + "o/home/md_user/get_password";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		return map;
	}

	/**
	 * Carries both the old and the new password, stored as given.
	 */
	public static HashMap<String, String> pingPersonalSetPassword(int uid,
			String old_password, String new_password) {
		String url = API_BASE_URL + "i/home/md_user/reset_pwd";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("old_password", old_password);
		map.put("new_password", new_password);
		return map;
	}

	/**
	 * pingAttentionUserUn builds the same keys for the opposite path, so swapping the two methods
	 * only changes the endpoint.
	 */
	public static HashMap<String, String> pingAttentionUser(int uid,
			String other_uid) {
		String url = API_BASE_URL + "i/home/md_user/follow";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		return map;
	}

	public static HashMap<String, String> pingAttentionUserUn(int uid,
			String other_uid) {
		String url = API_BASE_URL + "i/home/md_user/unfollow";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("other_uid", other_uid);
		return map;
	}

	/**
	 * Takes old_id, new_id and id as strings and stores them as given, alongside count and the
	 * converted uid.
	 */
	public static HashMap<String, String> pingBlogGetList(int uid,
			String count, String old_id, String new_id, String id) {
		String url = API_BASE_URL + "o/weibo/md_weibo/weibo";
		HashMap<String, String> map = new MHashMap();
		map.put("uid", String.valueOf(uid));
		map.put("count", count);
		map.put("url", url);
		map.put("old_id", old_id);
		map.put("new_id", new_id);
		map.put("id", id);
		return map;
	}

	/**
	 * Adds the fixed "os" entry like pingLogin; pingBlogWriteImg builds the same keys but targets
	 * the picture path.
	 */
	public static HashMap<String, String> pingBlogWrite(int uid, String id,
			String content) {
		String url = API_BASE_URL + "i/weibo/md_weibo/publish";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("os", "a");
		map.put("id", id);
		map.put("content", content);
		return map;
	}

	public static HashMap<String, String> pingBlogWriteImg(int uid, String id,
			String content) {
		String url = API_BASE_URL + "i/weibo/md_weibo/publish_pic";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("os", "a");
		map.put("id", id);
		map.put("content", content);
		return map;
	}

	/**
	 * Reads the hibuzz.sina property on every call, unlike API_BASE_URL, which is fixed once the
	 * class is initialized, so changing the property takes effect on the next call. "METHOD" is
	 * set to "GET", and the uid here is a string supplied by the caller.
	 */
	public static HashMap<String, String> pingBlogSinaGetUserInfo(
			String access_token, String uid) {
		String url = System.getProperty("hibuzz.sina", "https://api.weibo.com/") + "2/users/show.json";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", uid);
		map.put("METHOD", "GET");
		map.put("access_token", access_token);
		return map;
	}

	/**
	 * Uses a fixed address that no property can override and adds no user parameters, only "url"
	 * and "METHOD".
	 */
	public static HashMap<String, String> pingBlogSinaGetQQInfo() {
		String url = "http://open.t.qq.com/api/user/info";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("METHOD", "GET");
		return map;
	}

	/**
	 * Stores the given values under matching keys and adds the fixed "os" entry. Unlike pingLogin,
	 * info comes from the caller, and a "type" argument is included.
	 */
	public static HashMap<String, String> pingLoginThird(String id,
			String uname, String oauth_token, String oauth_token_secret,
			String device_no, String ip, String info, String type) {
		String url = API_BASE_URL + "i/home/md_user/other_login";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("id", id);
		map.put("uname", uname);
		map.put("oauth_token", oauth_token);
		map.put("device_no", device_no);
		map.put("ip", ip);
		map.put("info", info);
		map.put("type", type);
		map.put("os", "a");
		return map;
	}

	/**
	 * The "type" entry is always "1", whatever the caller passes.
	 */
	public static HashMap<String, String> pingFeedback(int uid, String name,
			String email, String content) {
		String url = API_BASE_URL + "i/home/md_me/feedback";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		map.put("name", name);
		map.put("email", email);
		map.put("type", "1");
		map.put("content", content);
		return map;
	}

	public static HashMap<String, String> pingAbout() {
		String url = API_BASE_URL + "o/home/md_me/about";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	public static HashMap<String, String> pingSecret() {
		String url = API_BASE_URL + "o/home/md_user/private_policy";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		return map;
	}

	/**
	 * Sends only the numeric uid beside the address.
	 */
	public static HashMap<String, String> pingPushMsg(int uid) {
		String url = API_BASE_URL + "o/event/android_push";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("uid", String.valueOf(uid));
		return map;
	}

	/**
	 * Holds only "url" and the fixed "os" entry. pingSystemUpdate builds the same two keys for a
	 * different path.
	 */
	public static HashMap<String, String> pingScore() {
		String url = API_BASE_URL + "o/home/md_user/score";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("os", "a");
		return map;
	}

	public static HashMap<String, String> pingSystemUpdate() {
		String url = API_BASE_URL + "o/home/md_user/ver_check";
		HashMap<String, String> map = new MHashMap();
		map.put("url", url);
		map.put("os", "a");
		return map;
	}
}
