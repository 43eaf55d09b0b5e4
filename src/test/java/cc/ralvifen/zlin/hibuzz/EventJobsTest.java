/*
 * Robolectric tests that drive the app's event screens end to end against the local test server
 * held by the base class: start-up and entry, home, the event list and its filters, event details
 * with following, joining, buzz posts and sharing, my events, surveys, the live page, the map,
 * update prompts, reminder polling and the server clock. Each test opens screens through the base
 * class, clicks views by id and waits with waitUntil for background loads before asserting on
 * text. Session state lives in static UserInfo fields and the "setting" preferences, so
 * resetSession clears both before every test. The users counter is the one piece of state kept
 * across tests, so every account made here is distinct on the server.
 */
package cc.ralvifen.zlin.hibuzz;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.ralvifen.hibuzz.blog.qq.QQLoging;
import cc.ralvifen.hibuzz.blog.sina.SinaLoging;
import cc.ralvifen.zlin.hibuzz.activity.*;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingListMineAdapter;
import cc.ralvifen.zlin.hibuzz.main.MainActivity;
import cc.ralvifen.zlin.hibuzz.service.PushNoteService;
import cc.ralvifen.zlin.hibuzz.service.ServerTimeService;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import hibuzz.stub.ProviderStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EventJobsTest extends ScreenTest {

	@Before
	public void resetSession() {
		UserInfo.setUid(0);
		UserInfo.setLogin(false);
		UserInfo.setServerTime(0);
		UserInfo.setToday(0);
		UserInfo.setArray_style(null);
		// commit writes synchronously, so the cleared file is in place before the test opens its
		// first screen.
		settings().edit().clear().commit();
	}

	/**
	 * The app's "setting" preference file: tests seed isRegister, uid, closeremind and third-party
	 * tokens into it, and read the styles that start-up writes as responseStyle.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	@Test
	public void startUpKeepsStylesAndOpensEntryScreen() throws Exception {
		MainActivity main = open(MainActivity.class);
		Intent entry = nextScreen(main);
		assertEquals(AppEntryActivity.class.getName(), entry.getComponent().getClassName());
		assertFalse(entry.getBooleanExtra("INTOPRIMARY", false));
		// The styles are stored as a JSON array string; the first style's name is the label the
		// event list later shows on its first style button.
		JSONArray styles = new JSONArray(settings().getString("responseStyle", ""));
		assertEquals(6, styles.length());
		assertEquals("会议", styles.getJSONObject(0).getString("name"));
		assertEquals(6, UserInfo.getArray_style().length());
		// Start-up finishes itself only after launching the entry screen, so the test waits for
		// that here instead of asserting at once.
		waitUntil("start-up to finish", main::isFinishing);

		AppEntryActivity screen = open(AppEntryActivity.class, entry);
		// Without the INTOPRIMARY flag, the entry screen starts nothing until a button is pressed.
		assertNull(shadowOf(screen).getNextStartedActivity());
		click(screen, R.id.app_entry_sign);
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, R.id.app_entry_register);
		assertEquals(Register1Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, R.id.app_entry_sign_third);
		assertEquals(LoginThirdActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredUserGoesStraightToHome() {
		settings().edit().putBoolean("isRegister", true).putInt("uid", 2).commit();
		MainActivity main = open(MainActivity.class);
		Intent entry = nextScreen(main);
		assertTrue(entry.getBooleanExtra("INTOPRIMARY", false));
		assertEquals(2, UserInfo.getUid(main));
		assertTrue(UserInfo.isLogin());

		AppEntryActivity screen = open(AppEntryActivity.class, entry);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(PrimaryActivity.class.getName(), home.getComponent().getClassName());
		// The entry screen stays open beneath home and finishes only when home returns a result; a
		// cancelled result is enough to close it.
		assertFalse(screen.isFinishing());
		shadowOf(screen).receiveResult(home, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void homeShowsGalleryCountsAndCity() {
		UserInfo.setUid(1);
		UserInfo.setLogin(true);
		// Location and city are cleared so the city can only come from the fix registered below.
		UserInfo.setLocation(false);
		UserInfo.setCity("");
		UserInfo.setStartService(false);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.20);
		fix.setLongitude(121.45);
		fix.setTime(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted and the fix becomes the GPS provider's last known location, so
		// home can resolve a city from it.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		PrimaryActivity home = open(PrimaryActivity.class);
		Gallery gallery = home.findViewById(R.id.primary_gallery_act);
		RadioGroup dots = home.findViewById(R.id.radioGroup1);
		waitUntil("the gallery", () -> gallery.getAdapter() != null);
		assertEquals(4, gallery.getCount());
		assertEquals(4, dots.getChildCount());
		// Selecting the last slide, index 3, must change the title and explanation and check the
		// fourth dot, which shows that the dots follow the selection.
		gallery.setSelection(3);
		idle();
		assertEquals("关于爱活动", text(home, R.id.primary_tv_title));
		assertEquals("了解我们", text(home, R.id.primary_tv_explain));
		assertTrue(((RadioButton) dots.getChildAt(3)).isChecked());
		// The counts, the event total and the city each arrive in the background, so each one is
		// waited for before its text is checked.
		waitUntil("the counts", () -> text(home, R.id.primary_tv_new_friend).length() > 0);
		assertEquals("2", text(home, R.id.primary_tv_private_letter));
		assertEquals("3", text(home, R.id.primary_tv_new_friend));
		waitUntil("the event count", () -> text(home, R.id.primary_action_btn_found).startsWith("发现"));
		assertEquals("发现 11 个活动", text(home, R.id.primary_action_btn_found));
		waitUntil("the city", () -> "上海".equals(UserInfo.getCity()));
		assertTrue(UserInfo.isLocation());

		waitUntil("the server time", () -> UserInfo.getServerTime() > 0);
		Set<String> services = new HashSet<>();
		// The started services are drained into a set; add returns false on a duplicate, so the
		// assertion fails if any service was started twice.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			assertTrue(services.add(started.getComponent().getClassName()));
		}
		assertEquals(new HashSet<>(Arrays.asList(PushNoteService.class.getName(),
				ServerTimeService.class.getName())), services);
		// A second home screen must not start any further service.
		open(PrimaryActivity.class);
		assertNull(shadowOf(app).getNextStartedService());

		// Slide 0 is an event and opens its details with a single argument; slide 3 opens a
		// browser intent on the test server's about page.
		gallery.performItemClick(null, 0, 0);
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(MeetingDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getStringArrayExtra("ARGS").length);
		gallery.performItemClick(null, 3, 3);
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:" + server.port() + "/xapi/app/o/home/md_me/about", link.getDataString());
		click(home, R.id.primary_action_btn_found);
		assertEquals(MeetingListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The event list relies on the styles that start-up stores, and it shows the city that
		// home found.
		startUp();
		MeetingListActivity list = open(MeetingListActivity.class);
		assertEquals("当前所在城市: 上海", text(list, R.id.meeting_list_all_btn_current));

		// A nonzero server time lets the last assertion show that confirming the exit resets it to
		// 0.
		UserInfo.setServerTime(5000);
		// Back shows a confirmation dialog instead of finishing; home closes only after the
		// positive button is pressed.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出Hibuzz ?", shadowOf(ask).getMessage().toString());
		assertFalse(home.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
		assertEquals(0, UserInfo.getServerTime());
	}

	/** Runs the start-up screen, which stores the event styles that the event list reads. */
	private static void startUp() {
		// Only the effect on preferences and UserInfo matters here, so the intent for the next
		// screen is ignored.
		nextScreen(open(MainActivity.class));
	}

	private static String text(android.app.Activity screen, int id) {
		// Searches the activity's decor view, so any view in the window is found by id.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		// A missing id gives a NullPointerException and a view that is not a TextView gives a
		// ClassCastException, either of which fails the test at that line.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void eventListPagesFiltersAndSearches() throws Exception {
		startUp();
		// The city set before opening is the one the current-city button returns to later.
		UserInfo.setCity("北京");
		UserInfo.setUid(1);
		MeetingListActivity screen = open(MeetingListActivity.class);
		ListView list = screen.findViewById(R.id.list);
		waitUntil("the first page", () -> list.getAdapter() != null);
		assertEquals(10, titles(list).size());
		pageToFooter(list);
		// Even after the second page has loaded, one known event is still missing from this list.
		assertFalse(titles(list).contains("用户体验设计讲座"));

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(MeetingDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Details opened from the list receive two arguments, whereas home's gallery passes one.
		assertEquals(2, details.getStringArrayExtra("ARGS").length);
		click(screen, R.id.header2_left_file);
		assertEquals(MeetingListMineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		assertEquals("会议", text(screen, R.id.meeting_list_btn_style_1_tv));
		click(screen, R.id.meeting_list_btn_style_1);
		// The first style button leaves the two events of that style.
		waitUntil("the style filter", () -> titles(list).size() == 2);
		assertEquals(set("移动互联网创业者大会", "云计算技术峰会"), new HashSet<>(titles(list)));

		click(screen, R.id.meeting_list_layout_btn_1);
		// layout_btn_1 narrows the list to the two-day window, which holds four events here.
		waitUntil("the two-day window", () -> titles(list).size() == 4);
		assertEquals(set("移动互联网创业者大会", "设计思维工作坊", "周末摄影作品展", "创业投资沙龙"), new HashSet<>(titles(list)));

		click(screen, R.id.header2_left_all);
		GridView cities = screen.findViewById(R.id.meeting_list_all_grid_citys);
		waitUntil("the cities", () -> cities.getCount() == 9);
		// The grid's adapter builds the cell directly; cell 1 is a layout whose first child holds
		// the city name, and clicking it leaves that city's three events.
		View shanghai = cities.getAdapter().getView(1, null, cities);
		assertEquals("上海", ((TextView) ((LinearLayout) shanghai).getChildAt(0)).getText().toString());
		cities.performItemClick(shanghai, 1, 1);
		waitUntil("the city filter", () -> titles(list).size() == 3);
		assertEquals(set("设计思维工作坊", "创业投资沙龙", "云计算技术峰会"), new HashSet<>(titles(list)));

		// The current-city button brings back one event that no earlier filter showed, and the
		// whole-country button restores the full first page of ten.
		click(screen, R.id.meeting_list_all_btn_current);
		waitUntil("the current city", () -> titles(list).contains("人工智能前沿讲座"));
		assertEquals(set("移动互联网创业者大会", "周末摄影作品展", "人工智能前沿讲座"), new HashSet<>(titles(list)));
		click(screen, R.id.meeting_list_all_btn_whole);
		waitUntil("the whole country", () -> titles(list).size() == 10);

		AutoCompleteTextView search = screen.findViewById(R.id.meeting_list_etauto_searchbody);
		// Two setText calls mimic typing; the longer prefix must leave exactly one suggestion, and
		// picking it through the click listener runs the search down to a single row.
		search.setText("设");
		search.setText("设计");
		waitUntil("the suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
		assertEquals(1, search.getAdapter().getCount());
		View pick = search.getAdapter().getView(0, null, null);
		assertEquals("设计思维工作坊", ((TextView) pick).getText().toString());
		search.getOnItemClickListener().onItemClick(null, pick, 0, 0);
		waitUntil("the search", () -> titles(list).size() == 1);
		assertEquals("设计思维工作坊", titles(list).get(0));
	}

	/** Scrolls a list of 10 rows to its footer; the next page's row joins only once the UI thread runs. */
	private static void pageToFooter(ListView list) throws InterruptedException {
		// A 40000-pixel-high layout fits all ten rows, so the last row falls within the visible
		// range when the idle scroll state is reported.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 40000);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Three seconds is time for the background page load; the wrapped adapter still reporting
		// 10 shows that nothing was added while the test held the main thread.
		Thread.sleep(3000);
		assertEquals("rows join on the UI thread", 10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		waitUntil("the second page", () -> titles(list).size() == 11);
	}

	private static List<String> titles(ListView list) {
		// Each row is built fresh through the adapter and only rows with a name view are kept, so
		// header and footer rows drop out: ten events plus a footer give ten titles.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.item_meeting_list_tv_name);
			if (name != null) {
				out.add(name.getText().toString());
			}
		}
		return out;
	}

	private static Set<String> set(String... items) {
		return new HashSet<>(Arrays.asList(items));
	}

	@Test
	public void eventDetailsJoinFollowBuzzAndShare() throws Exception {
		startUp();
		// External storage is marked mounted so the screen can use it for the picture post.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int uid = newUser();
		UserInfo.setUid(uid);
		UserInfo.setLogin(true);
		MeetingDetailsActivity screen = details("4");
		assertEquals("by: 赵敏", text(screen, R.id.meeting_details_tv_chair));
		assertEquals("免费", text(screen, R.id.meeting_details_tv_cost));
		assertEquals("沙龙", text(screen, R.id.meeting_details_tv_icon));
		assertEquals("1", text(screen, R.id.meeting_details_tv_join));
		assertEquals("1", text(screen, R.id.meeting_details_tv_enjoy));
		// This second screen is opened before any change and keeps the old state; it is used later
		// to try joining a second time.
		MeetingDetailsActivity stale = details("4");

		// Following lifts the follow count from 1 to 2; joining then lifts the join count to 2 and
		// drops the follow count back to 1, so for this user joining replaces following.
		click(screen, R.id.meeting_details_cbox_enjoy);
		expectDialog("关注成功 !");
		assertEquals("2", text(screen, R.id.meeting_details_tv_enjoy));
		click(screen, R.id.meeting_details_cbox_join);
		expectDialog("报名成功 ! 不见不散哦:  )");
		assertEquals("2", text(screen, R.id.meeting_details_tv_join));
		assertEquals("1", text(screen, R.id.meeting_details_tv_enjoy));
		// A freshly opened screen shows the same counts and a checked join box, so the change
		// reached the server and was not only made in the view.
		MeetingDetailsActivity again = details("4");
		assertEquals("2", text(again, R.id.meeting_details_tv_join));
		assertEquals("1", text(again, R.id.meeting_details_tv_enjoy));
		assertTrue(((CheckBox) again.findViewById(R.id.meeting_details_cbox_join)).isChecked());
		click(again, R.id.meeting_details_btn_nav_attendee);
		ListView people = again.findViewById(R.id.meeting_details_listview_attendee);
		waitUntil("the attendees", () -> people.getAdapter().getCount() == 2);
		// Row 1 of the attendee list holds an existing attendee and then the new user, named from
		// the users counter; the third cell is invisible because only two people fill the row.
		LinearLayout pair = (LinearLayout) people.getAdapter().getView(1, null, people);
		assertEquals("陈静", line(pair.getChildAt(0), 1));
		assertEquals("活动" + users, line(pair.getChildAt(1), 1));
		assertEquals(View.INVISIBLE, pair.getChildAt(2).getVisibility());
		pair.getChildAt(1).performClick();
		Intent person = shadowOf(again).getNextStartedActivity();
		assertEquals(FriendActivity.class.getName(), person.getComponent().getClassName());
		// Clicking the new user's cell opens the friend page with that uid as the first argument.
		assertEquals(uid + "", person.getStringArrayExtra("ARGS")[0]);
		click(again, R.id.meeting_details_btn_nav_docent);
		ListView speakers = again.findViewById(R.id.meeting_details_listview_docent);
		waitUntil("the speakers", () -> speakers.getAdapter().getCount() == 2);
		View speaker = ((LinearLayout) speakers.getAdapter().getView(1, null, speakers)).getChildAt(0);
		assertEquals("吴刚", line(speaker, 1));
		assertEquals("风险投资合伙人", line(speaker, 2));
		// The stale screen still shows the user as not joined, so its join click ends in the
		// already-submitted message; the fresh screen's click cancels the join and the count drops
		// back to 1.
		click(stale, R.id.meeting_details_cbox_join);
		expectDialog("已经提交请不要重复 !");
		click(again, R.id.meeting_details_cbox_join);
		expectDialog("取消报名成功 !");
		assertEquals("1", text(again, R.id.meeting_details_tv_join));
		// With uid 4, following event 4 is refused as the user's own event; the uid is restored
		// afterwards for the buzz steps.
		UserInfo.setUid(4);
		MeetingDetailsActivity own = details("4");
		click(own, R.id.meeting_details_cbox_enjoy);
		expectDialog("不能关注,参与自己的活动 !");
		UserInfo.setUid(uid);

		click(screen, R.id.meeting_details_buzz_write);
		ListView buzz = screen.findViewById(R.id.meeting_details_listview_buzz);
		assertEquals(View.VISIBLE, buzz.getVisibility());
		// Content made only of spaces is rejected with an error on the field.
		type(screen, R.id.zi_et_content, "  ");
		click(screen, R.id.zi_btn_submit);
		assertEquals("内容不能为空 !", error(screen, R.id.zi_et_content).toString());
		type(screen, R.id.zi_et_content, "沙龙见 " + uid);
		click(screen, R.id.zi_btn_submit);
		expectDialog("微博发布成功 !");
		waitUntil("the new buzz", () -> buzzTexts(buzz).contains("沙龙见 " + uid));
		// The success dialog is dismissed because the next post expects the same message, and
		// expectDialog would otherwise match this old dialog that is still showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(screen, R.id.meeting_details_buzz_write);
		click(screen, R.id.zi_btn_add);
		((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		Intent album = nextScreen(screen);
		// A 32×32 JPEG is written at the path the screen reads after RESULT_OK, so the post
		// carries a real picture, which the server later serves back 32 pixels wide.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File("/sdcard/tmphizz/tmpalbum.jpg"));
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent());
		type(screen, R.id.zi_et_content, "现场照片 " + uid);
		click(screen, R.id.zi_btn_submit);
		expectDialog("微博发布成功 !");
		waitUntil("the picture buzz", () -> buzzTexts(buzz).contains("现场照片 " + uid));
		// Reading the list straight from the server shows that the newest post is type 1 and
		// carries a picture URL in type_data.
		JSONObject posted = new JSONObject(HttpTool.sendRequest(PingRequests.pingBlogGetList(uid, "6", null, null, "4"), 2))
				.getJSONArray("weibo").getJSONObject(0);
		assertEquals("现场照片 " + uid, posted.getString("content"));
		assertEquals(1, posted.getInt("type"));
		assertEquals(32, ImageIO.read(new URL(posted.getString("type_data"))).getWidth());

		click(screen, R.id.meeting_details_tv_share_sms);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("创业投资沙龙"));
		click(screen, R.id.meeting_details_tv_share_mail);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertTrue(mail.getDataString().startsWith("mailto:"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("创业投资沙龙"));
		click(screen, R.id.meeting_details_tv_share_calendar);
		// Without a calendar provider, the screen only shows a toast.
		assertEquals("缺少日历Provider,无法添加日历事件 !", ShadowToast.getTextOfLatestToast());
		DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
		click(screen, R.id.meeting_details_tv_share_calendar);
		expectDialog("事件已经添加到日历");
		JSONObject event = new JSONObject(HttpTool.sendRequest(PingRequests.pingMeetingDetails(uid, "4"), 2));
		assertEquals(event.getString("title"), calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
		// Once DeviceCalendar is registered under the calendar authority, one event is inserted
		// with the server's title and start time; sTime is in seconds, so multiplying by 1000
		// gives the DTSTART milliseconds.
		assertEquals(event.getLong("sTime") * 1000, (long) calendar.events.get(0).getAsLong(CalendarContract.Events.DTSTART));

		click(screen, R.id.meeting_details_tv_share_sina);
		// With no linked account, each share asks whether to sign in with that provider again.
		expectDialog("尚未关联到新浪微博, 无法分享, 是否重新使用新浪微博登陆? ");
		click(screen, R.id.meeting_details_tv_share_qq);
		expectDialog("尚未关联到腾讯微博, 无法分享, 是否重新使用腾讯微博登陆? ");
		Uri sina = grant(System.getProperty("hibuzz.sina") + "oauth2/authorize", SinaLoging.CLIENT_ID, SinaLoging.REDIRECT_URI, uid);
		// The Sina token from grant is stored both in setting, with third_type naming the
		// provider, and in setting_sn together with the provider's uid.
		settings().edit().putString("third_type", "third_SINA").putString("third_access_token", sina.getQueryParameter("access_token")).commit();
		prefs("setting_sn").putString("third_access_token", sina.getQueryParameter("access_token"))
				.putString("third_uid", sina.getQueryParameter("uid")).commit();
		click(screen, R.id.meeting_details_tv_share_sina);
		expectDialog("分享成功 !");
		assertShared("sina", "分享者" + uid, event.getString("share"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Uri qq = grant(System.getProperty("hibuzz.qq") + "cgi-bin/oauth2/authorize", QQLoging.CLIENT_ID, QQLoging.REDIRECT_URI, uid);
		// The QQ share is given the token, the client key and secret, and the openid as third_uid,
		// all in setting_qq.
		prefs("setting_qq").putString("third_access_token", qq.getQueryParameter("access_token"))
				.putString("third_CONSUMER_KEY", QQLoging.CLIENT_ID).putString("third_CONSUMER_SECRET", QQLoging.CLIENT_SECRET)
				.putString("third_uid", qq.getQueryParameter("openid")).commit();
		click(screen, R.id.meeting_details_tv_share_qq);
		expectDialog("分享成功 !");
		assertShared("qq", "分享者" + uid, event.getString("share"));
		// With the Sina token in place of QQ's, the QQ share ends in the failure dialog.
		prefs("setting_qq").putString("third_access_token", sina.getQueryParameter("access_token")).commit();
		click(screen, R.id.meeting_details_tv_share_qq);
		expectDialog("分享失败 !");
	}

	/** The provider's newest post is the user's, with the text. */
	private static void assertShared(String provider, String user, String text) {
		List<ProviderStub.Post> posts = ProviderStub.posts();
		// The last post in the stub's list is the newest; provider, user and text are joined into
		// one string, so a single assertEquals shows all three on failure.
		ProviderStub.Post post = posts.get(posts.size() - 1);
		assertEquals(provider + " " + user + " " + text, post.provider + " " + post.userName + " " + post.text);
	}

	/** Signs in on a provider's authorisation page, as the sign-in screens' web views do: the values it hands back. */
	private static Uri grant(String page, String client, String redirect, int uid) throws Exception {
		// Builds an implicit-grant request, response_type=token, with the redirect URI encoded.
		// The stub's redirect carries its values in the fragment, and turning '#' into '?' lets
		// getQueryParameter read them.
		String url = page + "?response_type=token&client_id=" + client + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8");
		return Uri.parse(ProviderStub.redirectFor(url, "分享者" + uid).replace('#', '?'));
	}

	/** A line of one cell of a row of four people: 1 the name, 2 and 3 the lines under it. */
	private static String line(View cell, int line) {
		return ((TextView) ((ViewGroup) cell).getChildAt(line)).getText().toString();
	}

	private static SharedPreferences.Editor prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
	}

	/** The device's calendar provider, a stand-in: one visible calendar; it keeps the events inserted. */
	public static class DeviceCalendar extends DeviceProvider {
		/**
		 * Inserted values are kept in order; the id returned is the list size, so the first event
		 * gets id 1.
		 */
		final List<ContentValues> events = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			return ContentUris.withAppendedId(uri, events.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query answers with one calendar, _ID 1, whatever the selection, so the screen
			// always finds a calendar to add to.
			MatrixCursor calendars = new MatrixCursor(new String[] { CalendarContract.Calendars._ID });
			calendars.addRow(new Object[] { 1 });
			return calendars;
		}
	}

	/**
	 * Counts the accounts made by this class across all tests, so names, numbers and mail
	 * addresses never repeat on the server; which number a test gets depends on test order.
	 */
	private static int users = 0;

	private static int newUser() {
		users++;
		// The counter is zero-padded to four digits, so user 3 gets the suffix 0003; the value
		// that addUser returns is used as the new uid.
		return server.addUser("活动" + users, "1390000" + String.format("%04d", users), "events" + users + "@example.com", "events123");
	}

	private static MeetingDetailsActivity details(String id) {
		// Opens details with the event id as the only argument, then waits until the title shows,
		// which means the event has loaded.
		MeetingDetailsActivity screen = open(MeetingDetailsActivity.class,
				new Intent().putExtra("ARGS", new String[] { id }));
		waitUntil("the event " + id, () -> text(screen, R.id.meeting_details_tv_title).length() > 0);
		return screen;
	}

	private static void expectDialog(String message) {
		// Matches only a dialog that is still showing with exactly this message; String.valueOf
		// turns a null message into "null" so the check does not throw.
		waitUntil("the dialog " + message, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
	}

	private static List<String> buzzTexts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row that is null or has no content view, such as a header or footer row, is
			// skipped.
			TextView content = row == null ? null : row.findViewById(R.id.item_meeting_buzz_content);
			if (content != null) {
				out.add(content.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void myEventsListsPagesAndJoins() throws Exception {
		int uid = newUser();
		for (int id = 1; id <= 11; id++) {
			// The server must answer "1" to each of the 11 requests, or the list below would be
			// short.
			assertEquals("1", HttpTool.sendRequest(PingRequests.pingMeetingListActionEvent(uid, id + "", "1", null), 2));
		}
		UserInfo.setUid(uid);
		UserInfo.setLogin(true);
		MeetingListMineActivity screen = open(MeetingListMineActivity.class);
		ListView followed = screen.findViewById(R.id.meeting_list_mine_listview_enjoy);
		waitUntil("the followed list", () -> followed.getAdapter() != null);
		assertEquals(10, titles(followed).size());
		assertEquals("11", text(screen, R.id.item_meeting_list_mine_enjoy));
		pageToFooter(followed);

		// Rows come from the wrapped adapter, so index 0 is the first event and not a header.
		ListAdapter rows = ((HeaderViewListAdapter) followed.getAdapter()).getWrappedAdapter();
		View row = rows.getView(0, null, followed);
		String joins = ((TextView) row.findViewById(R.id.item_meeting_list_tv_portrait)).getText().toString();
		// Joining from the row raises the count on that same row view by one (5 becomes 6, for
		// example), and a row built afresh comes back checked.
		row.findViewById(R.id.item_meeting_list_cbox_joined).performClick();
		expectDialog("报名成功 !");
		assertEquals(Integer.parseInt(joins) + 1 + "", text(row, R.id.item_meeting_list_tv_portrait));
		View again = rows.getView(0, null, followed);
		assertTrue(((CheckBox) again.findViewById(R.id.item_meeting_list_cbox_joined)).isChecked());

		click(screen, R.id.meeting_list_mine_header_joined);
		ListView joined = screen.findViewById(R.id.meeting_list_mine_listview_joined);
		waitUntil("the joined list", () -> titles(joined).size() == 1);
		assertEquals(titles(followed).get(0), titles(joined).get(0));
		assertEquals("1", text(screen, R.id.item_meeting_list_mine_joined));
		shadowOf(joined).performItemClick(1);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(MeetingDetailsActivity.class.getName(), details.getComponent().getClassName());
	}

	@Test
	public void myEventTimesNameTodayAndTomorrowByTheDate() {
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.JANUARY, 31, 10, 0, 0);
		UserInfo.setServerTime(day.getTimeInMillis());
		day.set(2026, Calendar.FEBRUARY, 1, 9, 0, 0);
		assertEquals("明天 09:00 - 11:00 (共2小时)", MeetingListMineAdapter.getTimeString(day.getTimeInMillis(), day.getTimeInMillis() + 2 * 3600 * 1000L));
		day.set(2026, Calendar.MARCH, 31, 9, 0, 0);
		assertEquals("03/31 09:00 - 11:00 (共2小时)", MeetingListMineAdapter.getTimeString(day.getTimeInMillis(), day.getTimeInMillis() + 2 * 3600 * 1000L));
	}

	@Test
	public void surveyAsksFiveQuestionsAndAComment() {
		UserInfo.setUid(newUser());
		UserInfo.setLogin(true);
		Intent forEvent = new Intent().putExtra("ARGS", new String[] { "12" });
		FeedbackListActivity list = open(FeedbackListActivity.class, forEvent);
		ListView surveys = list.findViewById(R.id.feedback_list_list);
		waitUntil("the surveys", () -> surveys.getAdapter().getCount() == 1);
		assertEquals("用户体验设计讲座 反馈", surveyRow(surveys));
		shadowOf(surveys).performItemClick(0);
		Intent ask = shadowOf(list).getNextStartedActivity();
		FeedbackActionActivity form = open(FeedbackActionActivity.class, ask);
		String first = text(form, R.id.feedback_action_tv_title);
		assertTrue(first.length() > 0);
		// Submitting with nothing checked shows a toast and stays on the same question.
		click(form, R.id.feedback_action_btn_submit);
		assertEquals("请选择其中一项", ShadowToast.getTextOfLatestToast());
		assertEquals(first, text(form, R.id.feedback_action_tv_title));
		// The answers cycle through the radio buttons; each submit moves on one question, so after
		// five submits the form is on question six.
		int[] answers = { R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio0 };
		for (int answer : answers) {
			((RadioGroup) form.findViewById(R.id.feedback_action_radiogroup)).check(answer);
			click(form, R.id.feedback_action_btn_submit);
		}
		assertEquals("6.您对本次活动还有什么意见或建议吗?", text(form, R.id.feedback_action_tv_title));
		click(form, R.id.feedback_action_btn_submit);
		assertEquals("反馈内容不能为空 !", error(form, R.id.feedback_action_et_bz).toString());
		type(form, R.id.feedback_action_et_bz, "讲得很好");
		click(form, R.id.feedback_action_btn_submit);
		waitUntil("the survey to be sent", () -> "反馈成功 !".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		assertEquals(19980701, shadowOf(form).getResultCode());
		// Passing the result code back to the list marks its row as submitted without reloading.
		shadowOf(list).receiveResult(ask, 19980701, null);
		assertEquals("用户体验设计讲座 反馈 (已提交)", surveyRow(surveys));

		FeedbackListActivity later = open(FeedbackListActivity.class, forEvent);
		ListView finished = later.findViewById(R.id.feedback_list_list);
		waitUntil("the surveys", () -> finished.getAdapter().getCount() == 1);
		assertEquals("用户体验设计讲座 反馈 (已提交)", surveyRow(finished));
		shadowOf(finished).performItemClick(0);
		expectDialog("您已经提交过这个活动反馈 !");
		assertNull(shadowOf(later).getNextStartedActivity());

		// Opening the form from the saved intent bypasses the list's check; the repeat submission
		// ends in the retry dialog, and the form stays open.
		FeedbackActionActivity twice = open(FeedbackActionActivity.class, ask);
		for (int answer : answers) {
			((RadioGroup) twice.findViewById(R.id.feedback_action_radiogroup)).check(answer);
			click(twice, R.id.feedback_action_btn_submit);
		}
		type(twice, R.id.feedback_action_et_bz, "再来一次");
		click(twice, R.id.feedback_action_btn_submit);
		expectDialog("反馈失败,是否重新反馈。");
		assertFalse(twice.isFinishing());
	}

	private static String surveyRow(ListView list) {
		return text(list.getAdapter().getView(0, null, list), R.id.sect_item_attached_text);
	}

	@Test
	public void liveNowShowsTheSecondRunningEventAndPostsBuzz() throws Exception {
		int uid = newUser();
		UserInfo.setUid(uid);
		UserInfo.setLogin(true);
		JSONObject second = new JSONArray(HttpTool.sendRequest(PingRequests.pingLiveBroadcast(), 2)).getJSONObject(1);
		String id = second.getString("id");
		int pictures = new JSONArray(HttpTool.sendRequest(PingRequests.pingLiveBroadcastImg(id), 2)).length();
		LiveBroadCastActivity live = open(LiveBroadCastActivity.class);
		ListView buzz = live.findViewById(R.id.live_broadcast_listView_buzz);
		// The event gallery and the picture gallery sit in the buzz list's header row, which is
		// built here through the adapter.
		View top = ((HeaderViewListAdapter) buzz.getAdapter()).getView(0, null, buzz);
		Gallery events = top.findViewById(R.id.live_broadcast_listView_atlas);
		Gallery images = top.findViewById(R.id.live_broadcast_listView_img);
		waitUntil("the running event", () -> text(top, R.id.live_broadcast_tv_title).length() > 0);
		assertEquals(3, events.getCount());
		assertEquals(1, events.getSelectedItemPosition());
		assertEquals(second.getString("title"), text(top, R.id.live_broadcast_tv_title));
		assertEquals(second.getString("address"), text(top, R.id.live_broadcast_tv_address));
		waitUntil("the pictures", () -> images.getCount() == pictures);

		click(live, R.id.live_broadcast_buzz_write);
		type(live, R.id.zi_et_content, "现场很热闹 " + uid);
		click(live, R.id.zi_btn_submit);
		expectDialog("微博发布成功 !");
		waitUntil("the new buzz", () -> buzzTexts(buzz).contains("现场很热闹 " + uid));
		JSONObject posts = new JSONObject(HttpTool.sendRequest(PingRequests.pingBlogGetList(uid, "6", null, null, id), 2));
		assertEquals("现场很热闹 " + uid, posts.getJSONArray("weibo").getJSONObject(0).getString("content"));

		top.findViewById(R.id.live_broadcast_layout_next).performClick();
		Intent details = shadowOf(live).getNextStartedActivity();
		assertEquals(MeetingDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(id, details.getStringArrayExtra("ARGS")[0]);
		// The poll thread and its handler are passed by their field names.
		pollEndsAfterDestroy(live, "buzzPreThread", "buzzPreHandler");
	}

	@Test
	public void eventBriefOpensMapPageAndSurvey() throws Exception {
		startUp();
		UserInfo.setUid(1);
		UserInfo.setLogin(true);
		UserInfo.setLocation(true);
		UserInfo.setLatitude("31.2304");
		UserInfo.setLongitude("121.4737");
		MeetingDetailsActivity screen = details("4");
		View facts = brief(screen);
		assertEquals("上海市浦东新区世纪大道100号", text(facts, R.id.item_meeting_brief_tv_address));
		assertEquals(View.GONE, facts.findViewById(R.id.item_details_brief_layout_feedback).getVisibility());
		facts.findViewById(R.id.item_meeting_brief_layout_phone).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + text(facts, R.id.item_meeting_brief_tv_phone), dial.getDataString());
		facts.findViewById(R.id.item_meeting_brief_layout_address).performClick();
		Intent place = shadowOf(screen).getNextStartedActivity();
		assertEquals(MeetingMapActivity.class.getName(), place.getComponent().getClassName());

		MeetingMapActivity map = open(MeetingMapActivity.class, place);
		assertEquals("上海市浦东新区世纪大道100号", text(map, R.id.map_tv_address));
		// The distance runs from the coordinates set above to the event's, shown in kilometres
		// with one decimal.
		assertEquals("3.0km", text(map, R.id.map_tv_distance));
		click(map, R.id.map_btn_getpath);
		Uri route = shadowOf(map).getNextStartedActivity().getData();
		// saddr is the user's position exactly as set, and daddr the event's.
		assertEquals("31.2304,121.4737", route.getQueryParameter("saddr"));
		assertEquals("31.235,121.505", route.getQueryParameter("daddr"));

		UserInfo.setLocation(false);
		MeetingMapActivity lost = open(MeetingMapActivity.class, place);
		assertEquals("位置缺失,无法计算距离", text(lost, R.id.map_tv_distance));
		click(lost, R.id.map_btn_getpath);
		assertNull(shadowOf(lost).getNextStartedActivity());
		expectDialog("定位失败, 无法获取路线");

		MeetingDetailsActivity surveyed = details("1");
		View brief = brief(surveyed);
		brief.findViewById(R.id.item_details_brief_layout_explain).performClick();
		AppWebActivity page = open(AppWebActivity.class, shadowOf(surveyed).getNextStartedActivity());
		String explain = new JSONObject(HttpTool.sendRequest(PingRequests.pingMeetingDetails(1, "1"), 2)).getString("explain");
		// The explanation is loaded into the web view as data, so it must match the server's
		// explain field exactly.
		assertEquals(explain, shadowOf(page.wv).getLastLoadDataWithBaseURL().data);
		brief.findViewById(R.id.item_details_brief_layout_feedback).performClick();
		Intent surveys = shadowOf(surveyed).getNextStartedActivity();
		assertEquals(FeedbackListActivity.class.getName(), surveys.getComponent().getClassName());
		assertEquals("1", surveys.getStringArrayExtra("ARGS")[0]);
	}

	private static View brief(MeetingDetailsActivity screen) {
		// The facts are the first row of the wrapped adapter, read once the brief has loaded.
		ListView list = screen.findViewById(R.id.meeting_details_listview_brief);
		ListAdapter facts = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitUntil("the brief", () -> facts.getCount() > 0);
		return facts.getView(0, null, list);
	}

	@Test
	public void screenListOpensEachScreen() {
		mListActivity list = open(mListActivity.class);
		ListView view = (ListView) shadowOf(list).getContentView();
		Class<?>[] screens = { MainActivity.class, AppEntryActivity.class, PrimaryActivity.class,
				MeetingDetailsActivity.class, MeetingListActivity.class, PersonalInfoActivity.class, LoginActivity.class,
				Register1Activity.class, LiveBroadCastActivity.class, MinesMainActivity.class, ChatActivity.class,
				ShakeActivity.class, FriendActivity.class, FeedbackActivity.class, SettingActivity.class,
				PasswordMaintainActivity.class, FeedbackActionActivity.class, MeetingListMineActivity.class,
				LoginThirdActivity.class, FeedbackListActivity.class, MeetingMapActivity.class };
		assertEquals(screens.length, view.getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(view).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeOffersTheUpdateOfANewVersion() {
		UserInfo.setUid(1);
		UserInfo.setLogin(true);
		server.publishVersion("a", "2", "market://details?id=cc.ralvifen.zlin.hibuzz&v=2");
		try {
			PrimaryActivity home = open(PrimaryActivity.class);
			expectDialog("发现爱活动新版本\n推荐升级至新版本, 请及时更新 !");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("market://details?id=cc.ralvifen.zlin.hibuzz&v=2", nextScreen(home).getDataString());
		} finally {
			server.publishVersion("a", "1", "market://details?id=cc.ralvifen.zlin.hibuzz");
		}
	}

	@Test
	public void remindersArePolledAndShownUnlessTurnedOff() throws Exception {
		int uid = newUser();
		HttpTool.sendRequest(PingRequests.pingMeetingListActionEvent(uid, "4", "1", null), 2);
		String title = new JSONObject(HttpTool.sendRequest(PingRequests.pingMeetingDetails(uid, "4"), 2)).getString("title");
		settings().edit().putInt("uid", uid).putBoolean("closeremind", true).commit();
		UserInfo.setLogin(true);
		ServiceController<PushNoteService> service = Robolectric.buildService(PushNoteService.class).create();
		// The poll is the task the service put on its timer (six hours away): it is run here.
		Object timer = field(PushNoteService.class.getDeclaredField("timer"), service.get());
		// Timer's task queue keeps a 1-based heap, so index 1 of its array is the earliest task,
		// here the only one.
		Object queue = field(java.util.Timer.class.getDeclaredField("queue"), timer);
		TimerTask poll = ((TimerTask[]) field(queue.getClass().getDeclaredField("queue"), queue))[1];
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		poll.run();
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());

		settings().edit().putBoolean("closeremind", false).commit();
		// an earlier notice left its pending intent for another event
		Application app = RuntimeEnvironment.getApplication();
		// The assertion on "4" below shows that the notice's intent does not carry these older
		// extras.
		PendingIntent.getActivity(app, 0, new Intent(app, MeetingDetailsActivity.class).putExtra("ARGS", new String[] { "9" }), 0);
		poll.run();
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertTrue(shadowOf(note).getContentText().toString().startsWith(title));
		Intent opens = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MeetingDetailsActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("4", opens.getStringArrayExtra("ARGS")[0]);
		service.destroy();
	}

	@Test
	public void serverClockKeepsTicking() {
		ServiceController<ServerTimeService> clock = Robolectric.buildService(ServerTimeService.class).create().startCommand(0, 1);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, UserInfo.getServerTime());
		UserInfo.setServerTime(1000000000000L);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1000000003000L, UserInfo.getServerTime());
		clock.destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1000000003000L, UserInfo.getServerTime());
	}
}
