/*
 * Runs the Sina weibo sign-in over the same web view mechanism as QQLoging: login loads the
 * authorisation page through QQLoging.authorize, and authorized reads the token and uid from the
 * redirect. With both present it shows the progress dialog and starts a worker thread. There
 * signIn makes the two blocking requests and writes the session; then the UI thread either shows
 * signIn's message and closes, or opens AppEntryActivity. The token stored in prefs "setting_sn"
 * is the one SectActivity.publishSNblog later posts with.
 */
package cc.ralvifen.hibuzz.blog.sina;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.ValueCallback;

import cc.ralvifen.hibuzz.blog.qq.QQLoging;
import cc.ralvifen.zlin.hibuzz.activity.AppEntryActivity;
import cc.ralvifen.zlin.hibuzz.activity.BlogSNActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.AppAplication;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新浪微博登录: shows the provider's authorisation page (OAuth 2, implicit grant) in the web view
 * of BlogSNActivity. The page ends by sending the browser to REDIRECT_URI with the access token and
 * the user's uid after '#'; the web view's client catches that address, and a worker thread reads
 * the Sina user (users/show), signs in on the app's server (other_login, type "sina"), keeps the
 * session and the token in prefs "setting" and "setting_sn" and goes home.
 * The provider's address is the setting hibuzz.sina.
 */
public class SinaLoging {

	// 应用在新浪微博开放平台的 key
	public static final String CLIENT_ID = "hibuzz_sina";
	// 授权完成后页面跳转的地址, 不会真正打开, 由 WebViewClient 截获
	public static final String REDIRECT_URI = "hibuzz://blog.sina/callback";

	private BlogSNActivity activity;

	public SinaLoging(BlogSNActivity activity) {
		this.activity = activity;
	}

	public void login() {
		QQLoging.authorize(activity.web_blog, authorizeUrl(), REDIRECT_URI, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String url) {
				authorized(url);
			}
		});
	}

	private String authorizeUrl() {
		try {
			// As in QQLoging, a custom hibuzz.sina base must end with '/'; display=mobile is sent
			// as an extra parameter of the authorisation request.
			return System.getProperty("hibuzz.sina", "https://api.weibo.com/") + "oauth2/authorize?client_id="
					+ URLEncoder.encode(CLIENT_ID, "UTF-8") + "&response_type=token&display=mobile&redirect_uri="
					+ URLEncoder.encode(REDIRECT_URI, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 授权回调: 取出 access_token 与 uid, 然后在后台登录
	 */
	private void authorized(String url) {
		Map<String, String> values = QQLoging.callbackValues(url);
		final String token = values.get("access_token");
		final String sinaUid = values.get("uid");
		// Both the token and the uid are required, since the user lookup and the server sign-in
		// each need them.
		if (token == null || token.length() == 0 || sinaUid == null || sinaUid.length() == 0) {
			activity.showText("新浪微博授权失败,请重新登录 !");
			activity.finish();
			return;
		}
		activity.showDialogDefault();
		new Thread() {
			public void run() {
				// signIn blocks on the network, so it runs here; everything that touches views
				// afterwards goes through runOnUiThread.
				final String message = signIn(token, sinaUid);
				activity.dismissDialogDefault();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (message != null) {
							activity.showText(message);
							activity.finish();
							return;
						}
						activity.showText("登录成功  !");
						Intent intent = new Intent(activity, AppEntryActivity.class);
						// CLEAR_TOP brings back an existing AppEntryActivity and closes the
						// screens above it, rather than stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("INTOPRIMARY", true);
						activity.startActivity(intent);
						activity.finish();
					}
				});
			}
		}.start();
	}

	/**
	 * Runs on a worker thread. Returns null when signed in, else the message to show.
	 */
	private String signIn(String token, String sinaUid) {
		// 新浪用户信息
		String screenName;
		try {
			HashMap<String, String> params = PingRequests.pingBlogSinaGetUserInfo(token, sinaUid);
			params.remove("METHOD");
			JSONObject user = MjsonFormat.formatSimpleObject(HttpTool.sendRequest(params, 1));
			// A missing or empty screen_name counts as a failed lookup; the trimmed name is what
			// the server sign-in receives.
			if (user == null || user.optString("screen_name").length() == 0) {
				return "新浪信息加载失败,请重新登录 !";
			}
			screenName = user.optString("screen_name").trim();
		} catch (Exception e) {
			Log.e("mylog", "sina users/show: " + e, e);
			return "新浪信息加载失败,请重新登录 !";
		}

		// 第三方登录
		JSONObject result;
		try {
			// The two empty strings and "sina" fill pingLoginThird's remaining positions. The
			// device id and the local address fall back to empty strings when they cannot be read.
			HashMap<String, String> params = PingRequests.pingLoginThird(sinaUid, screenName, token, "", deviceId(),
					localIp(), "", "sina");
			result = MjsonFormat.formatSimpleObject(HttpTool.sendRequest(params, 2));
		} catch (Exception e) {
			Log.e("mylog", "other_login: " + e, e);
			return "网络连接失败!";
		}
		// Only err 1 means success; a missing field reads as 0 and fails. Example:
		// {"err":1,"uid":42} signs in user 42.
		if (result == null || 1 != result.optInt("err")) {
			return "登录失败 !";
		}
		// UserInfo is updated before the prefs, so both hold the same uid once signIn returns
		// null.
		int uid = result.optInt("uid");
		UserInfo.setUid(uid);
		UserInfo.setLogin(true);

		SharedPreferences.Editor editor = activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
		editor.putInt("uid", uid);
		editor.putBoolean("isRegister", true);
		editor.putString("third_type", "third_SINA");
		editor.putString("third_access_token", token);
		editor.putString("third_uid", sinaUid);
		// commit writes synchronously, which only blocks this worker thread.
		editor.commit();
		SharedPreferences.Editor editor_sn = activity.getSharedPreferences("setting_sn", Context.MODE_PRIVATE).edit();
		editor_sn.putString("third_access_token", token);
		editor_sn.putString("third_uid", sinaUid);
		editor_sn.commit();

		return null;
	}

	private String deviceId() {
		try {
			String id = ((AppAplication) activity.getApplication()).getTm().getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	private static String localIp() {
		try {
			// The first non-loopback IPv4 address found on any interface is used. If none is
			// found, or listing them fails, the result is an empty string.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.i("mylog", "ip: " + e);
		}
		return "";
	}
}
