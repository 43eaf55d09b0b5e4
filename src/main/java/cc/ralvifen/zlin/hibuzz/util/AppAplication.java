/*
 * Stores the display metrics and the telephony manager on the application object so any screen can
 * reach them. getDm falls back to the resources' metrics when no activity has stored its own, and
 * getTm fetches the service on first use.
 */
package cc.ralvifen.zlin.hibuzz.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 应用程序对象: keeps the screen metrics and the telephony manager that MainActivity fetches on
 * start-up. A screen opened without MainActivity before it gets them on first use.
 */
public class AppAplication extends Application {

	private DisplayMetrics dm;
	private TelephonyManager tm;

	/**
	 * 读取当前屏幕的尺寸
	 */
	public void valueOf_dm(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dm = metrics;
	}

	public void valueOf_tm() {
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	public DisplayMetrics getDm() {
		if (dm == null) {
			// getResources().getDisplayMetrics() gives the default display's metrics without
			// needing an activity.
			dm = getResources().getDisplayMetrics();
		}
		return dm;
	}

	public TelephonyManager getTm() {
		if (tm == null) {
			valueOf_tm();
		}
		return tm;
	}
}
