/*
 * Base for Robolectric tests that run the real screens against one StubServer, started once per
 * JVM and made known through System properties. open sets up an activity and keeps its controller
 * so pollEndsAfterDestroy can later drive that activity's lifecycle. type, click and the polling
 * helpers (waitUntil, nextScreen, toastAfter) rely on idle, which runs the tasks that worker
 * threads posted to the main looper. The content providers stand in for the device's providers
 * that platform code queries.
 */
package cc.ralvifen.zlin.hibuzz;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import hibuzz.stub.StubServer;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the real screens against the server replacement, started once on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	/**
	 * Shared by every subclass; the null check in startServer means later test classes reuse it
	 * instead of starting another.
	 */
	protected static StubServer server;
	/**
	 * Weak keys let an entry go once its activity is otherwise unreachable; only open adds
	 * entries, so controllers.get gives null for a screen opened any other way.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StubServer.start(0);
			String host = "http://127.0.0.1:" + server.port() + "/";
			System.setProperty("hibuzz.api", server.base());
			System.setProperty("hibuzz.qq", host + "qq/");
			System.setProperty("hibuzz.sina", host + "sina/");
			System.setProperty("hibuzz.geo", host + "geo/");
		}
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// what those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/**
	 * Destroys the screen, then runs its poll's tick as a request still in flight at that moment
	 * schedules it: no further tick may follow.
	 */
	protected static void pollEndsAfterDestroy(Activity screen, String tick, String handler) throws Exception {
		// Lifecycle calls go in platform order. getDeclaredField only sees fields declared on the
		// screen's own class, not inherited ones. The one-second sleep gives worker threads time
		// to post before hasCallbacks is checked.
		controllers.get(screen).pause().stop().destroy();
		Runnable poll = (Runnable) field(screen.getClass().getDeclaredField(tick), screen);
		poll.run();
		Thread.sleep(1000);
		assertFalse("a poll after destroy", ((Handler) field(screen.getClass().getDeclaredField(handler), screen)).hasCallbacks(poll));
	}

	protected static Object field(java.lang.reflect.Field field, Object owner) throws Exception {
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Runs what the worker threads posted to the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Wall-clock deadline; each round idles, tests, then sleeps 20 ms, so the condition is
		// checked roughly 500 times before fail throws.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The next screen the activity starts, once it has started one. */
	protected static Intent nextScreen(Activity activity) {
		// Peeking waits without consuming; getNextStartedActivity then removes the intent, so a
		// second call waits for a further start.
		waitUntil("a screen to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String toastAfter(String what) {
		// This is the latest toast, so one shown earlier in the same test satisfies the wait at
		// once.
		waitUntil(what, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Unlike click, this does not idle the looper afterwards.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// The listener runs synchronously; idle runs only main-looper work, so results from other
		// threads still need waitUntil.
		view.performClick();
		idle();
	}

	/** Base of the device's providers that Robolectric lacks (stand-ins): answers nothing. */
	public static class DeviceProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's media store, a stand-in: the platform hands a camera's file address to it
	 * (MediaStore.scanFile) before the camera starts.
	 */
	public static class DeviceMediaStore extends DeviceProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method name gets the same answer: a bundle whose "uri" is the external images
			// URI.
			Bundle scanned = new Bundle();
			scanned.putParcelable("uri", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			return scanned;
		}
	}

	protected static void deviceMediaStore() {
		// Must run before opening a screen that reaches the media store.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	protected static CharSequence error(Activity activity, int id) {
		// Gives null when no error is set on the view.
		return ((TextView) activity.findViewById(id)).getError();
	}
}
