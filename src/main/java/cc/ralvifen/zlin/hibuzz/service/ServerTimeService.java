/*
 * Keeps UserInfo's server time running between fetches. Each start command cancels any pending
 * tick, records the current elapsed time and schedules tickRunnable. The tick adds the time really
 * elapsed since the last tick, then schedules itself again a second later on the main thread.
 * START_STICKY asks the system to restart the service if it is killed.
 */
package cc.ralvifen.zlin.hibuzz.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import cc.ralvifen.zlin.hibuzz.util.UserInfo;

/**
 * 服务器时间走时: 两次获取之间, 每秒把经过的时间加到UserInfo的服务器时间(毫秒)上
 * Elapsed time is measured with SystemClock.elapsedRealtime. Each start (sent right after a new
 * server time is stored) restarts the measurement, and a server time of 0 (not fetched) is left
 * alone.
 */
public class ServerTimeService extends Service {

	private static final long TICK = 1000;

	private Handler handler;
	private long lastTick;

	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.elapsedRealtime();
			long serverTime = UserInfo.getServerTime();
			if (serverTime != 0) {
				// Adding the measured gap rather than TICK keeps late ticks from losing time.
				// Example: a server time of 1000000 with 1003 ms since the last tick becomes
				// 1001003.
				UserInfo.setServerTime(serverTime + (now - lastTick));
			}
			lastTick = now;
			handler.postDelayed(this, TICK);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(tickRunnable);
		lastTick = SystemClock.elapsedRealtime();
		handler.postDelayed(tickRunnable, TICK);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tickRunnable);
		super.onDestroy();
	}
}
