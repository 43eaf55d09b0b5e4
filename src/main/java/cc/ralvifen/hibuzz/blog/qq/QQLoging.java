/*
 * Drives the QQ weibo sign-in. login builds the authorisation address and hands it, with a
 * callback, to authorize, which loads it in the activity's web view and intercepts the redirect.
 * authorized parses the redirect through callbackValues. When the token or openid is missing it
 * shows a message and closes; otherwise it stores an OAuthV2 in the static oauth and starts
 * RegisterQQActivity. authorize and callbackValues are static and shared with the Sina sign-in.
 */
package cc.ralvifen.hibuzz.blog.qq;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.ralvifen.zlin.hibuzz.activity.BlogQQActivity;
import cc.ralvifen.zlin.hibuzz.activity.RegisterQQActivity;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 腾讯微博登录: shows the provider's authorisation page (OAuth 2, implicit grant) in the web view
 * of BlogQQActivity. The page ends by sending the browser to REDIRECT_URI with the access token,
 * the user's openid and openkey after '#'; the web view's client catches that address, keeps the
 * authorisation in {@link #oauth} and hands over to RegisterQQActivity, which reads the QQ user,
 * signs in on the app's server (other_login) and either goes home or completes the profile.
 * The provider's address is the setting hibuzz.qq.
 */
public class QQLoging {

	// 应用在腾讯微博开放平台的 key 与 secret
	public static final String CLIENT_ID = "hibuzz_qq";
	public static final String CLIENT_SECRET = "hibuzz_qq_secret";
	// 授权完成后页面跳转的地址, 不会真正打开, 由 WebViewClient 截获
	public static final String REDIRECT_URI = "hibuzz://blog.qq/callback";

	/**
	 * 当前登录用户的授权, RegisterQQActivity 用它读取腾讯用户信息
	 */
	public static OAuthV2 oauth;

	private BlogQQActivity activity;

	public QQLoging(BlogQQActivity activity) {
		this.activity = activity;
	}

	public void login() {
		authorize(activity.web_blog, authorizeUrl(), REDIRECT_URI, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String url) {
				authorized(url);
			}
		});
	}

	/**
	 * Loads the authorisation page into the web view, whose client hands the redirect to
	 * redirectUri to callback instead of loading it (SinaLoging's too).
	 */
	public static void authorize(WebView web, String page, final String redirectUri, final ValueCallback<String> callback) {
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from loading the redirect itself and lets the
				// callback take over; every other address loads normally.
				if (url != null && url.startsWith(redirectUri)) {
					callback.onReceiveValue(url);
					return true;
				}
				return false;
			}
		});
		web.loadUrl(page);
	}

	private String authorizeUrl() {
		try {
			// A custom hibuzz.qq base must end with '/', as the default does, since the path is
			// appended directly. URLEncoder turns the ':' and '/' of the redirect address into
			// percent escapes so it travels as one parameter value. UTF-8 is always supported, so
			// the catch only satisfies the checked exception.
			return System.getProperty("hibuzz.qq", "http://open.t.qq.com/") + "cgi-bin/oauth2/authorize?client_id="
					+ URLEncoder.encode(CLIENT_ID, "UTF-8") + "&response_type=token&redirect_uri="
					+ URLEncoder.encode(REDIRECT_URI, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 授权回调: 取出 access_token, openid 与 openkey
	 */
	private void authorized(String url) {
		Map<String, String> values = callbackValues(url);
		String token = values.get("access_token");
		// An empty token or a missing openid ends the screen; openkey and expires_in may be absent
		// and are then passed on as null.
		if (token == null || token.length() == 0 || values.get("openid") == null) {
			activity.showText("腾讯微博授权失败,请重新登录 !");
			activity.finish();
			return;
		}
		OAuthV2 auth = new OAuthV2(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
		auth.setAccessToken(token);
		auth.setExpiresIn(values.get("expires_in"));
		auth.setOpenid(values.get("openid"));
		auth.setOpenkey(values.get("openkey"));
		// Set before RegisterQQActivity starts, so the authorisation is in place when that screen
		// reads it.
		oauth = auth;

		// RegisterQQActivity 读取: token, token secret(此处为 openkey), consumer key, consumer secret
		String openkey = auth.getOpenkey() == null ? "" : auth.getOpenkey();
		Intent intent = new Intent(activity, RegisterQQActivity.class);
		intent.putExtra("ARGS", new String[] { token, openkey, CLIENT_ID, CLIENT_SECRET });
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * The name=value pairs after '?' and after '#' of a callback address, decoded (SinaLoging's too).
	 */
	public static Map<String, String> callbackValues(String url) {
		Map<String, String> values = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			start = url.indexOf('#');
		}
		if (start < 0) {
			return values;
		}
		// Splitting on '#' as well as '&' lets an address with both a query and a fragment yield
		// the pairs of both. Example: a callback ending in #access_token=a%2Bb&openid=7 gives
		// access_token "a+b" and openid "7".
		for (String pair : url.substring(start + 1).split("[&#]")) {
			int eq = pair.indexOf('=');
			// Pairs without '=' or with an empty name are skipped; when a name repeats, the later
			// value wins.
			if (eq <= 0) {
				continue;
			}
			try {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				// A value that fails to decode is kept as sent.
				values.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return values;
	}
}
