/*
 * Hands a URL, a text message or an e-mail to another app through implicit intents. All three
 * build their intent and pass it to start. start adds FLAG_ACTIVITY_NEW_TASK when the context is
 * not an Activity, and logs instead of throwing when no app can take the intent.
 */
package cc.ralvifen.zlin.hibuzz.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * 调用系统程序: 浏览器, 短信, 邮件
 */
public class MinTool {

	/**
	 * 用浏览器打开网址
	 */
	public static void sendUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		start(context, intent);
	}

	/**
	 * 打开短信编辑界面, 内容为msg, 收件人留空
	 */
	public static void sendMsg(Context context, String msg) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", msg);
		start(context, intent);
	}

	/**
	 * 打开邮件编辑界面; an empty address leaves the recipient for the user to fill in
	 */
	public static void sendEmail(Context context, String address, String title, String content) {
		if (address == null) {
			address = "";
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address, "@")));
		if (address.length() > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		start(context, intent);
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No application on the phone handles it: nothing opens
			Log.e("mylog", "no activity for " + intent, e);
		}
	}
}
