/*
 * Puts a one-hour event into the device's calendar. writeEventCalendar first asks firstCalendarId
 * for the id of a visible calendar. It then inserts an event row that points at that calendar,
 * starting at the given Calendar and ending an hour later. Both steps go through the Context's
 * ContentResolver, so the calendar read and write permissions apply to each of them.
 */
package cc.ralvifen.zlin.hibuzz.u.tool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;

/**
 * 将活动写入系统日历(CalendarContract)
 */
public class CalendarDemo {

	/**
	 * 活动默认时长: 一小时
	 */
	private static final long EVENT_LENGTH = 1000L * 60 * 60;

	private Context context;

	public CalendarDemo(Context context) {
		this.context = context;
	}

	/**
	 * Inserts an event into the first visible calendar, starting at begin and lasting one hour.
	 * @return the new event's URI
	 * @throws IllegalStateException when there is no calendar provider, no visible calendar, or
	 *         the provider refuses the event; SecurityException without the calendar permission
	 */
	public Uri writeEventCalendar(Calendar begin, String title, String description) {
		ContentResolver resolver = context.getContentResolver();
		long calendarId = firstCalendarId(resolver);

		// DTSTART and DTEND are epoch milliseconds; with begin at 10:00, DTEND is 10:00 plus 3 600
		// 000 ms, which is 11:00.
		long start = begin.getTimeInMillis();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, description);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, start + EVENT_LENGTH);
		// The provider requires a time zone for a timed event; the zone of begin is used so its
		// wall-clock time is kept.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, begin.getTimeZone().getID());
		Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
		if (uri == null) {
			throw new IllegalStateException("calendar event not inserted");
		}
		return uri;
	}

	private long firstCalendarId(ContentResolver resolver) {
		Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID },
				CalendarContract.Calendars.VISIBLE + " = ?", new String[] { "1" }, null);
		if (cursor == null) {
			throw new IllegalStateException("no calendar provider");
		}
		try {
			if (!cursor.moveToFirst()) {
				throw new IllegalStateException("no calendar");
			}
			// Column 0 is _ID, the only column in the projection.
			return cursor.getLong(0);
		} finally {
			// Closing in finally releases the cursor also when no row is found and the exception
			// is thrown.
			cursor.close();
		}
	}
}
