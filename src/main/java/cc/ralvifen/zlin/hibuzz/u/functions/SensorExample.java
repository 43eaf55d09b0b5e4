/*
 * Detects shakes from the accelerometer. start registers this listener at SENSOR_DELAY_GAME rate
 * when the sensor service and an accelerometer exist, and stop unregisters it. onSensorChanged
 * computes the total acceleration in multiples of gravity, then applies the threshold and the
 * interval. A reading that passes both calls the listener set with setOnShakeListener, if any.
 */
package cc.ralvifen.zlin.hibuzz.u.functions;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * 摇一摇: 监听加速度传感器, 检测到剧烈晃动时回调onShake
 * Listening lasts from start() until stop(). A reading whose acceleration exceeds
 * SHAKE_THRESHOLD times gravity counts as a shake; one shake is reported at most every
 * SHAKE_INTERVAL ms, so a single gesture's many strong readings give one call. Readings arrive on
 * the main thread, and so does onShake.
 */
public class SensorExample implements SensorEventListener {

	/**
	 * 晃动阈值(重力加速度的倍数)
	 */
	public static final float SHAKE_THRESHOLD = 2.2f;
	/**
	 * 两次晃动的最小间隔(毫秒)
	 */
	public static final long SHAKE_INTERVAL = 1500;

	public interface OnShakeListener {
		void onShake();
	}

	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	/**
	 * Starting at minus the interval lets the first shake pass even when elapsedRealtime is still
	 * small: at time 0, 0 minus -1500 is 1500, which is not below the interval.
	 */
	private long lastShake = -SHAKE_INTERVAL;

	public SensorExample(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		if (sensorManager == null) {
			Log.i("mylog", "no sensor service");
			return;
		}
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			Log.i("mylog", "no accelerometer");
			return;
		}
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		if (event.values == null || event.values.length < 3) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Example: a device at rest reads about 9.8 in total, giving 1.0; to pass 2.2, the total
		// must exceed about 21.6 m/s².
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (gForce <= SHAKE_THRESHOLD) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		if (now - lastShake < SHAKE_INTERVAL) {
			return;
		}
		lastShake = now;
		if (onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
