/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK, which cannot be had
 * here. It sends nothing anywhere: it only keeps, in memory, how often and how long each screen was
 * in the foreground, and logs each session as it ends.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final Map<String, Long> resumedAt = new HashMap<String, Long>();
	private static final Map<String, long[]> pages = new HashMap<String, long[]>();

	/** Starts the foreground time of the screen. */
	public static synchronized void onResume(Context context) {
		resumedAt.put(context.getClass().getName(), SystemClock.elapsedRealtime());
	}

	/** Ends the foreground time of the screen and adds it to that screen's totals. */
	public static synchronized void onPause(Context context) {
		String page = context.getClass().getName();
		Long start = resumedAt.remove(page);
		if (start == null) {
			return;
		}
		long millis = SystemClock.elapsedRealtime() - start;
		long[] total = pages.get(page);
		if (total == null) {
			total = new long[2];
			pages.put(page, total);
		}
		total[0]++;
		total[1] += millis;
		Log.d("MobclickAgent", page + ": session " + total[0] + ", " + millis + " ms, " + total[1] + " ms in all");
	}
}
