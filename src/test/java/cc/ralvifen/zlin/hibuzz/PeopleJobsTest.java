/*
 * Drives the app's personal screens end to end against a test server. Each test registers fresh
 * users and seeds messages, follows and posts through the same request helpers the app uses. It
 * then signs one user in, opens a screen, clicks and types into it, and waits for lists, dialogs
 * and toasts to show the server's replies. Assertions read the server again through those requests
 * to confirm that what the screen showed was also stored. signIn sets the shared login state in
 * UserInfo and in preferences, so it must run before a screen is opened. Sensor, scroll and looper
 * shadows supply the phone's motion, flings and timers.
 */
package cc.ralvifen.zlin.hibuzz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.BuzzActivity;
import cc.ralvifen.zlin.hibuzz.activity.ChatActivity;
import cc.ralvifen.zlin.hibuzz.activity.ChatEditorActivity;
import cc.ralvifen.zlin.hibuzz.activity.FriendActivity;
import cc.ralvifen.zlin.hibuzz.activity.MinesMainActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.activity.SettingActivity;
import cc.ralvifen.zlin.hibuzz.activity.ShakeActivity;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeopleJobsTest extends ScreenTest {
	/**
	 * Counter shared by every test in the class and never reset, so each new user gets a phone
	 * number no earlier test used.
	 */
	private static int phones = 0;

	/** A fresh user, so that each test starts from its own messages, follows and buzz. */
	private static int newUser(String name) {
		// Incrementing before use gives the first user the suffix 1001 and the second 1002; the
		// returned int is used below as that user's uid.
		phones++;
		return server.addUser(name, "1370000" + (1000 + phones), null, "secret1");
	}

	/** Sets up state on the server through the app's own requests (as another user's phone would). */
	private static String api(Map<String, String> params) throws Exception {
		// Goes through the app's own HTTP path, so seeded data takes exactly the form the screens
		// read back; the raw reply text is returned for callers to parse as JSON.
		return HttpTool.sendRequest(params, 2);
	}

	private static void signIn(int uid) {
		// Sets both the in-memory login state and the stored uid. Clearing the "setting"
		// preferences first drops values a previous test left, and commit writes synchronously so
		// the next screen opened reads the new uid.
		UserInfo.setUid(uid);
		UserInfo.setLogin(true);
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().clear()
				.putInt("uid", uid).commit();
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null until an alert dialog has been shown, which is what dialogAfter polls on.
		// Only the latest dialog is read, so a test that expects a second dialog resets
		// ShadowAlertDialog first.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String dialogAfter(String what) {
		waitUntil(what, () -> dialogText() != null);
		// Reads the message again because the wait condition only reports whether a dialog exists,
		// not its text.
		return dialogText();
	}

	private static int count(ListView list) {
		// A list with no adapter yet counts as empty, so tests can poll before anything has
		// loaded. The count includes the header and footer rows the adapter wraps.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Scrolls the list to its last row and lets it settle, as the user's fling would. */
	private static void scrollToEnd(ListView list) {
		// Selecting the last row alone fires no scroll callback. Measuring and laying out at a
		// fixed 480 by 800 gives the list real child views, and the idle state is then sent
		// straight to the screen's scroll listener, which the tests rely on to fetch the next
		// page.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String firstBuzz(JSONObject buzz) {
		// Takes the content of entry 0 of the weibo array; callers use it right after posting,
		// when newest-first order puts the new post there.
		return buzz.optJSONArray("weibo").optJSONObject(0).optString("content");
	}

	@Test
	public void meListsThreadsFollowingAndFansAndOpensTheirScreens() throws Exception {
		// A message from friend to me makes one thread, me following friend fills the following
		// list, and fan following me fills the fans list. All of it is seeded before signIn so the
		// first load already sees it.
		int me = newUser("林一"), friend = newUser("林二"), fan = newUser("林三");
		api(PingRequests.pingMinesMsgSendARecord(friend, me + "", "周末一起去看展吗?"));
		api(PingRequests.pingAttentionUser(me, friend + ""));
		api(PingRequests.pingAttentionUser(fan, me + ""));
		signIn(me);

		MinesMainActivity mine = open(MinesMainActivity.class);
		ListView threads = mine.findViewById(R.id.mines_main_listView_dialog);
		waitUntil("the threads", () -> count(threads) == 1);
		// Makes the shadow build the row views so child 0 can be inspected.
		shadowOf(threads).populateItems();
		assertEquals("周末一起去看展吗?", ((TextView) threads.getChildAt(0).findViewById(R.id.mines_main_item_content)).getText().toString());
		shadowOf(threads).performItemClick(0);
		Intent chat = nextScreen(mine);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen gets the peer's id as a one-element string array under ARGS, the same
		// form profiles use below.
		assertArrayEquals(new String[] { friend + "" }, chat.getStringArrayExtra("ARGS"));

		// The following tab is opened by the screen itself once the threads are in.
		ListView following = mine.findViewById(R.id.mines_main_listView_attention);
		// Builds the header row straight from the wrapping adapter at position 0, so its count
		// text can be polled without a layout pass.
		View followingHeader = ((HeaderViewListAdapter) following.getAdapter()).getView(0, null, following);
		TextView followingCount = followingHeader.findViewById(R.id.mines_main_listheader_nums);
		waitUntil("the people I follow", () -> "1".equals(followingCount.getText().toString()));
		assertEquals(View.VISIBLE, following.getVisibility());
		// Position 0 is the header, so the first person followed sits at position 1.
		shadowOf(following).performItemClick(1);
		Intent profile = nextScreen(mine);
		assertEquals(FriendActivity.class.getName(), profile.getComponent().getClassName());
		assertArrayEquals(new String[] { friend + "" }, profile.getStringArrayExtra("ARGS"));

		click(mine, R.id.mines_main_header_fans);
		ListView fans = mine.findViewById(R.id.mines_main_listView_fans);
		TextView fansCount = ((HeaderViewListAdapter) fans.getAdapter()).getView(0, null, fans)
				.findViewById(R.id.mines_main_listheader_nums);
		waitUntil("my fans", () -> "1".equals(fansCount.getText().toString()));
		shadowOf(fans).performItemClick(1);
		// As with the following list, position 1 is the first fan after the header row.
		assertArrayEquals(new String[] { fan + "" }, nextScreen(mine).getStringArrayExtra("ARGS"));

		// The shake entry sits in the list header, not in the screen's top header.
		followingHeader.findViewById(R.id.mines_main_listheader_shake).performClick();
		assertEquals(ShakeActivity.class.getName(), nextScreen(mine).getComponent().getClassName());
		click(mine, R.id.mines_main_header_set);
		assertEquals(SettingActivity.class.getName(), nextScreen(mine).getComponent().getClassName());
	}

	@Test
	public void myBuzzPagesAndPostsAndRefusesEmptyText() throws Exception {
		int me = newUser("林四");
		// Nine posts are one more than a page of eight, so a second page exists.
		for (int i = 1; i <= 9; i++) {
			api(PingRequests.pingBlogWrite(me, null, "第" + i + "条"));
		}
		signIn(me);

		MinesMainActivity mine = open(MinesMainActivity.class);
		click(mine, R.id.mines_main_header_mybuzz);
		ListView buzz = mine.findViewById(R.id.mines_main_listView_mybuzz);
		// one page of eight, newest first, plus the footer row
		waitUntil("the first page", () -> count(buzz) == 9);
		scrollToEnd(buzz);
		waitUntil("the second page", () -> count(buzz) == 10);

		click(mine, R.id.minesmain_buzz);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.zi_layout).getVisibility());
		// Text of whitespace only must be refused as empty.
		type(mine, R.id.zi_et_content, "  ");
		click(mine, R.id.zi_btn_submit);
		assertEquals("内容不能为空 !", error(mine, R.id.zi_et_content).toString());

		type(mine, R.id.zi_et_content, "刚发的一条");
		click(mine, R.id.zi_btn_submit);
		assertEquals("微博发布成功 !", dialogAfter("the post"));
		// The 10 rows plus the new post make 11.
		waitUntil("the new post on top", () -> count(buzz) == 11);
		JSONObject mineOnServer = new JSONObject(api(PingRequests.pingBlogGetList(me, "1", null, null, null)));
		assertEquals("刚发的一条", firstBuzz(mineOnServer));

		// a post with a picture from the album
		ShadowAlertDialog.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(mine, R.id.minesmain_buzz);
		click(mine, R.id.zi_btn_add);
		((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0).performClick();
		Intent album = nextScreen(mine);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The app names the output file in the intent. The test writes a real 40 by 30 JPEG there
		// itself, as the gallery would, before handing back RESULT_OK.
		File photo = new File(((Uri) album.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, 0xcc6633);
		ImageIO.write(img, "jpg", photo);
		shadowOf(mine).receiveResult(album, Activity.RESULT_OK, new Intent());
		type(mine, R.id.zi_et_content, "活动海报");
		click(mine, R.id.zi_btn_submit);
		assertEquals("微博发布成功 !", dialogAfter("the picture post"));
		// The 11 rows plus the picture post make 12.
		waitUntil("the picture post on top", () -> count(buzz) == 12);
		JSONObject photoPost = new JSONObject(api(PingRequests.pingBlogGetList(me, "1", null, null, null)))
				.getJSONArray("weibo").getJSONObject(0);
		assertEquals("活动海报", photoPost.getString("content"));
		// type 1 marks a post with a picture, and type_data must be a URL that actually loads as
		// an image.
		assertEquals(1, photoPost.getInt("type"));
		assertNotNull(ImageIO.read(new URL(photoPost.getString("type_data"))));
	}

	@Test
	public void chatReadsSendsPollsAndDeletes() throws Exception {
		int me = newUser("林五"), other = newUser("林六");
		api(PingRequests.pingMinesMsgSendARecord(other, me + "", "早上好"));
		signIn(me);

		ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("ARGS", new String[] { other + "" }));
		ListView messages = chat.findViewById(R.id.chat_listview_chats);
		// Only the message seeded before opening exists yet.
		waitUntil("the conversation", () -> count(messages) == 1);
		assertEquals("和 林六 的对话", ((TextView) chat.findViewById(R.id.header2_title)).getText().toString());

		click(chat, R.id.chat_buzz_write);
		type(chat, R.id.zi_et_content, " ");
		click(chat, R.id.zi_btn_submit);
		// A single space is refused the same way as on the personal screen.
		assertEquals("内容不能为空 !", error(chat, R.id.zi_et_content).toString());

		type(chat, R.id.zi_et_content, "你好");
		click(chat, R.id.zi_btn_submit);
		waitUntil("the sent message", () -> count(messages) == 2);
		assertEquals("发送成功 !", ShadowToast.getTextOfLatestToast());

		// the other person writes meanwhile; the poll picks it up
		api(PingRequests.pingMinesMsgSendARecord(other, me + "", "在吗?"));
		// Advancing the main looper by 20 seconds runs the screen's pending poll, which must fetch
		// the new message without any user action.
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
		waitUntil("the polled message", () -> count(messages) == 3);

		JSONArray seen = new JSONObject(api(PingRequests.pingMinesMainMsgDetails(other, me + "", null, null)))
				.getJSONArray("data");
		// Seen from the other user's side, the message sent from the screen sits between the
		// seeded one and the polled one.
		assertEquals("你好", seen.getJSONObject(1).getString("content"));

		click(chat, R.id.header2_right);
		Intent edit = nextScreen(chat);
		ChatEditorActivity editor = open(ChatEditorActivity.class, edit);
		click(editor, R.id.chat_editor_del);
		// Deleting with nothing ticked only raises a toast.
		assertEquals("请选择要删除的聊天记录!", ShadowToast.getTextOfLatestToast());

		ListView rows = editor.findViewById(R.id.chat_chat_editor_list);
		shadowOf(rows).populateItems();
		// Ticking row 0 selects the oldest message, the seeded one; three rows minus one leaves 2.
		rows.getChildAt(0).findViewById(R.id.item_chat_editor_cb).performClick();
		click(editor, R.id.chat_editor_del);
		assertEquals("删除成功 !", dialogAfter("the deletion"));
		assertEquals(2, count(rows));

		click(editor, R.id.header2_left);
		assertTrue(editor.isFinishing());
		// The editor was opened on its own, so its result code and intent are handed to the chat
		// screen explicitly, and the chat list must then show the same 2 rows.
		shadowOf(chat).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(2, count(messages));
		JSONArray left = new JSONObject(api(PingRequests.pingMinesMainMsgDetails(me, other + "", null, null)))
				.getJSONArray("data");
		// The server agrees: two messages remain, and the earliest is now the one sent from the
		// screen.
		assertEquals(2, left.length());
		assertEquals("你好", left.getJSONObject(0).getString("content"));

		// select all, delete: the conversation is empty on the server
		click(chat, R.id.header2_right);
		ChatEditorActivity all = open(ChatEditorActivity.class, nextScreen(chat));
		// On the editor this header button selects every row before the delete.
		click(all, R.id.header2_right);
		click(all, R.id.chat_editor_del);
		waitUntil("the deletion of all", () -> count(all.findViewById(R.id.chat_chat_editor_list)) == 0);
		left = new JSONObject(api(PingRequests.pingMinesMainMsgDetails(me, other + "", null, null))).getJSONArray("data");
		assertEquals(0, left.length());
		// Names the chat screen's polling thread and handler fields so the shared helper can check
		// them after the screen is destroyed.
		pollEndsAfterDestroy(chat, "unReadThread", "unReadHandler");
	}

	@Test
	public void profileFollowsUnfollowsChatsAndPagesTheirBuzz() throws Exception {
		int me = newUser("林七"), other = newUser("林八");
		// Ten posts: a first page of eight plus the footer gives 9 rows, and the next page adds
		// the other two for 11.
		for (int i = 1; i <= 10; i++) {
			api(PingRequests.pingBlogWrite(other, null, "动态" + i));
		}
		signIn(me);

		FriendActivity friend = open(FriendActivity.class, new Intent().putExtra("ARGS", new String[] { other + "" }));
		waitUntil("the profile", () -> "林八".equals(((TextView) friend.findViewById(R.id.friend_tv_name)).getText().toString()));
		assertEquals("林八的资料", ((TextView) friend.findViewById(R.id.header2_title)).getText().toString());

		click(friend, R.id.friend_btn_isfriend);
		assertEquals("关注成功 !", dialogAfter("the follow"));
		// is_friend is read from the server after each click, so the button must really follow and
		// unfollow, not just change its label.
		assertEquals(1, new JSONObject(api(PingRequests.pingFriendInfo(me, other + ""))).getInt("is_friend"));
		// Reset so the unfollow waits for its own dialog rather than returning the follow's.
		ShadowAlertDialog.reset();
		click(friend, R.id.friend_btn_isfriend);
		assertEquals("取消关注成功 !", dialogAfter("the unfollow"));
		assertEquals(0, new JSONObject(api(PingRequests.pingFriendInfo(me, other + ""))).getInt("is_friend"));

		click(friend, R.id.friend_btn_setchat);
		assertArrayEquals(new String[] { other + "" }, nextScreen(friend).getStringArrayExtra("ARGS"));

		click(friend, R.id.friend_btn_wiew_buzz);
		BuzzActivity buzz = open(BuzzActivity.class, nextScreen(friend));
		// The title is built from the name the profile loaded, passed on through the intent.
		assertEquals("林八 的buzz", ((TextView) buzz.findViewById(R.id.header2_title)).getText().toString());
		ListView list = buzz.findViewById(R.id.buzz_list);
		waitUntil("their first page", () -> count(list) == 9);
		scrollToEnd(list);
		waitUntil("their second page", () -> count(list) == 11);
	}

	@Test
	public void profileRefusesFollowingAndChattingWithOneself() throws Exception {
		int me = newUser("林九");
		signIn(me);
		// Opens the profile of the signed-in user's own id.
		FriendActivity self = open(FriendActivity.class, new Intent().putExtra("ARGS", new String[] { me + "" }));
		waitUntil("the profile", () -> "林九".equals(((TextView) self.findViewById(R.id.friend_tv_name)).getText().toString()));
		click(self, R.id.friend_btn_isfriend);
		assertEquals("不能关注自己 !", dialogText());
		// no request followed: its progress dialog would be the latest one
		assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
		// The chat button is refused on one's own profile in the same way.
		click(self, R.id.friend_btn_setchat);
		assertEquals("不能和自己对话 !", dialogText());
		// The refusal also starts no other screen.
		assertNull(shadowOf(self).getNextStartedActivity());
	}

	@Test
	public void shakeFindsNobodyThenWhoShookAtTheSameTime() throws Exception {
		int me = newUser("林十"), other = newUser("林十一");
		signIn(me);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// An accelerometer is registered before the screen opens, so the screen finds one to
		// listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);

		ShakeActivity shake = open(ShakeActivity.class);
		TextView title = shake.findViewById(R.id.shake_tv_title);
		String idle = title.getText().toString();
		// Gravity alone along z must not count as a shake, so the title keeps the text shown on
		// open.
		shadowSensors.sendSensorEventToListeners(reading(accelerometer, 0f, 0f, 9.8f));
		idle();
		assertEquals(idle, title.getText().toString());

		// A strong x reading starts a search; nobody else has shaken yet, so the result is empty.
		shadowSensors.sendSensorEventToListeners(reading(accelerometer, 30f, 0f, 9.8f));
		waitUntil("the empty result", () -> "没有找到任何结果".equals(title.getText().toString()));

		// The other user shakes through the API, and the main looper is advanced 1.5 seconds
		// before my second shake, this time along y.
		api(PingRequests.pingShake(other, 5));
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		shadowSensors.sendSensorEventToListeners(reading(accelerometer, 0f, 30f, 9.8f));
		waitUntil("the people found", () -> "找到如下人员:".equals(title.getText().toString()));
		ListView found = shake.findViewById(R.id.shake_list);
		// Exactly one match, the other user, whose profile opens when the row is clicked.
		assertEquals(1, count(found));
		shadowOf(found).performItemClick(0);
		assertArrayEquals(new String[] { other + "" }, nextScreen(shake).getStringArrayExtra("ARGS"));
	}

	private static SensorEvent reading(Sensor sensor, float x, float y, float z) {
		// Builds an event carrying the three axis values in x, y, z order.
		return SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build();
	}
}
