/*
 * Robolectric tests that drive the account screens end to end against the test server held in
 * server. They cover sign-in, three-step registration, password reset by SMS code, password
 * change, profile editing with portrait upload, settings, feedback, web pages and third-party
 * sign-in. Each test opens screens, types into fields, taps buttons and follows the intents they
 * start. It then checks the result on screen and again through the app's own HttpTool requests or
 * the server. Before every test the session is signed out and external storage is reported as
 * mounted, and each test takes fresh phone numbers from newPhone so earlier accounts never clash.
 */
package cc.ralvifen.zlin.hibuzz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cc.ralvifen.hibuzz.blog.qq.QQLoging;
import cc.ralvifen.zlin.hibuzz.activity.AboutActivity;
import cc.ralvifen.zlin.hibuzz.activity.AppEntryActivity;
import cc.ralvifen.zlin.hibuzz.activity.AppWebActivity;
import cc.ralvifen.zlin.hibuzz.activity.BlogQQActivity;
import cc.ralvifen.zlin.hibuzz.activity.BlogSNActivity;
import cc.ralvifen.zlin.hibuzz.activity.FeedbackActivity;
import cc.ralvifen.zlin.hibuzz.activity.LoginActivity;
import cc.ralvifen.zlin.hibuzz.activity.LoginForget1Activity;
import cc.ralvifen.zlin.hibuzz.activity.LoginForget2Activity;
import cc.ralvifen.zlin.hibuzz.activity.LoginThirdActivity;
import cc.ralvifen.zlin.hibuzz.activity.PasswordMaintainActivity;
import cc.ralvifen.zlin.hibuzz.activity.PersonalInfoActivity;
import cc.ralvifen.zlin.hibuzz.activity.PrimaryActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.activity.Register1Activity;
import cc.ralvifen.zlin.hibuzz.activity.Register2Activity;
import cc.ralvifen.zlin.hibuzz.activity.Register3Activity;
import cc.ralvifen.zlin.hibuzz.activity.RegisterQQActivity;
import cc.ralvifen.zlin.hibuzz.activity.SecretActivity;
import cc.ralvifen.zlin.hibuzz.activity.SettingActivity;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import hibuzz.stub.ProviderStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends ScreenTest {
	/**
	 * Counts the phone numbers handed out; the count is shared by every test in the class run.
	 */
	private static int phones = 0;

	/** A phone number nobody holds yet. */
	private static String newPhone() {
		// The first call gives "1360000" + 1001 = "13600001001", eleven digits; the numbers stay
		// eleven digits for up to 8999 calls.
		return "1360000" + (1000 + ++phones);
	}

	/** Reads state back through the app's own requests. */
	private static String api(Map<String, String> params) throws Exception {
		// Method 2 is a form POST through the same HttpTool the app uses, so the test sees exactly
		// what a screen would receive.
		return HttpTool.sendRequest(params, 2);
	}

	private static int login(String name, String password) throws Exception {
		// The answer is a bare uid, and a failed sign-in answers 0, as the reset test expects; any
		// text that is not a number makes parseInt throw.
		return Integer.parseInt(api(PingRequests.pingLogin(name, password, "", "")));
	}

	private static SharedPreferences setting() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/** Signed in as uid (0: nobody), with a fresh prefs "setting". */
	private static void session(int uid) {
		UserInfo.setUid(uid);
		UserInfo.setLogin(uid != 0);
		// clear() first removes anything an earlier test stored, such as passwords or tokens. uid
		// and isRegister are then written so UserInfo.getUid restores the same uid, and commit
		// writes synchronously so the next screen sees them.
		setting().edit().clear().putInt("uid", uid).putBoolean("isRegister", uid != 0).commit();
	}

	/** The message of the next alert dialog shown after before. */
	private static String dialogAfter(AlertDialog before) {
		// References are compared, so passing the dialog already on screen waits for a new one,
		// and passing null accepts any dialog.
		waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of the next toast shown after before. */
	private static String toastAfter(Toast before) {
		// Works like dialogAfter: null accepts any toast, and a toast passed in is skipped until a
		// newer one appears.
		waitUntil("a toast", () -> ShadowToast.getLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Moves the focus away from the field, as the next tap would. */
	private static void leave(Activity activity, int id) {
		View field = activity.findViewById(id);
		// Requesting and then clearing the focus makes the field lose focus, so any focus-change
		// listener fires; idle lets the work it starts run.
		field.requestFocus();
		field.clearFocus();
		idle();
	}

	/** Taps the portrait, picks "album" in its dialog and returns a JPEG as the album's crop. */
	private static void pickPortrait(Activity activity, int portrait) throws Exception {
		pickPortrait(activity, portrait, 0, "/sdcard/tmphizz/tmpalbum.jpg");
	}

	/**
	 * Picks the dialog's button (0 album, 1 camera), which returns a JPEG of 320 x 240 in the given
	 * file; returns the bytes written.
	 */
	private static byte[] pickPortrait(Activity activity, int portrait, int button, String path) throws Exception {
		activity.findViewById(portrait).performClick();
		// The chooser is the latest dialog; its content view holds one group whose children are
		// the choice buttons in order, so button picks the n-th child.
		Dialog chooser = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
		Intent picker = nextScreen(activity);
		File file = new File(path);
		// A 320 x 240 picture with one pixel set gives real JPEG bytes to decode and upload.
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0x3366cc);
		ImageIO.write(img, "jpg", file);
		byte[] taken = Files.readAllBytes(file.toPath());
		// An empty result intent with RESULT_OK is all the screen gets back; the picture itself is
		// the file written above.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
		return taken;
	}

	@Before
	public void signedOut() {
		session(0);
		// Reported as mounted so that checks such as MActivity.detectSDCardAvailability treat
		// external storage as writable for the portrait files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void signInRefusesEmptyNameAndShortPassword() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_et_username, "");
		type(login, R.id.login_et_password, "123456");
		click(login, R.id.login_btn_login);
		// The password is long enough here, so only the empty name can be refused.
		assertEquals("用户名不能为空!", error(login, R.id.login_et_username).toString());

		type(login, R.id.login_et_username, "lily");
		type(login, R.id.login_et_password, "12345");
		click(login, R.id.login_btn_login);
		assertEquals("最短6位密码!", error(login, R.id.login_et_password).toString());
		// Neither refused attempt may start another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void screensConvertPixelsAndSkipAnUnconnectedWifiAddress() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		// hdpi has a density of 1.5, so 30 pixels convert to 30 / 1.5 = 20 dp.
		assertEquals(20, login.getDps(30));
		// Wi-Fi that is on but not connected reports 0.0.0.0, the address of no network
		((WifiManager) login.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// The method is private to RootActivity, so reflection is used to call it on the sign-in
		// screen.
		Method ips = RootActivity.class.getDeclaredMethod("calculateIps");
		ips.setAccessible(true);
		assertNotEquals("0.0.0.0", ips.invoke(login));
	}

	@Test
	public void registrationStepOneRefusesBadPhones() {
		Register1Activity register = open(Register1Activity.class);
		type(register, R.id.register_1_et_name, "Lily");
		// Ten digits fail the length check before anything else is looked at.
		type(register, R.id.register_1_et_phone_no, "1380000000");
		click(register, R.id.step);
		assertEquals("请输入11位手机号!", error(register, R.id.register_1_et_phone_no).toString());

		// Eleven digits, the right length, yet still refused as a number.
		type(register, R.id.register_1_et_phone_no, "11800000000");
		click(register, R.id.step);
		assertEquals("非法手机号!", error(register, R.id.register_1_et_phone_no).toString());
		// a keyboard's separator in the first two places is an invalid number too
		type(register, R.id.register_1_et_phone_no, "1-380000000");
		click(register, R.id.step);
		assertEquals("非法手机号!", error(register, R.id.register_1_et_phone_no).toString());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void signInKeepsTheAccountAndGoesHome() throws Exception {
		int uid = server.addUser("方琳", newPhone(), null, "fangl123");
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_et_username, "方琳");
		type(login, R.id.login_et_password, "fangl124");
		click(login, R.id.login_btn_login);
		// One wrong letter in the password gives a toast, no next screen, and nothing stored as
		// signed in.
		assertEquals("用户名或密码错 !", toastAfter((Toast) null));
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertFalse(setting().getBoolean("isRegister", false));

		type(login, R.id.login_et_password, "fangl123");
		click(login, R.id.login_btn_login);
		Intent entry = nextScreen(login);
		assertEquals(AppEntryActivity.class.getName(), entry.getComponent().getClassName());
		// A successful sign-in stores the uid, isRegister, username and password in prefs
		// "setting", the values getUid and later sessions rely on.
		assertEquals(uid, setting().getInt("uid", 0));
		assertTrue(setting().getBoolean("isRegister", false));
		assertEquals("方琳", setting().getString("username", null));
		assertEquals("fangl123", setting().getString("password", null));
		AppEntryActivity app = open(AppEntryActivity.class, entry);
		// The entry screen, opened with the sign-in's intent, goes straight on to the main screen.
		assertEquals(PrimaryActivity.class.getName(), nextScreen(app).getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		String phone = newPhone();
		int uid = server.addUser("严冬", phone, null, "oldpass1");
		LoginForget1Activity forget = open(LoginForget1Activity.class);
		type(forget, R.id.forget1_et_username, "1-380000000");
		click(forget, R.id.step);
		assertEquals("非法手机号!", error(forget, R.id.forget1_et_username).toString());
		type(forget, R.id.forget1_et_username, newPhone());
		click(forget, R.id.step);
		// A well-formed number that no account holds gets a dialog and no next step.
		assertEquals("手机号码不存在 !", dialogAfter(null));
		assertNull(shadowOf(forget).peekNextStartedActivity());

		// The dialog now on screen is remembered so that dialogAfter waits for the next one.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		type(forget, R.id.forget1_et_username, phone);
		click(forget, R.id.step);
		assertEquals("短信已经发送 !", dialogAfter(shown));
		Intent step2 = nextScreen(forget);
		String code = server.smsCode(phone);

		LoginForget2Activity reset = open(LoginForget2Activity.class, step2);
		// The wrong code can never equal the real one: if the real code happens to be 000000, then
		// 111111 is typed.
		type(reset, R.id.forget2_et_code, code.equals("000000") ? "111111" : "000000");
		type(reset, R.id.forget2_et_password, "newpass1");
		type(reset, R.id.forget2_et_dpassword, "newpass1");
		shown = ShadowAlertDialog.getLatestAlertDialog();
		click(reset, R.id.step);
		assertEquals("手机验证码错误 !", dialogAfter(shown));
		// After the refused code the old password still signs in.
		assertEquals(uid, login(phone, "oldpass1"));

		type(reset, R.id.forget2_et_code, code);
		click(reset, R.id.step);
		Intent signIn = nextScreen(reset);
		assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
		// Once the reset succeeds, the old password gives 0, the server's answer for a failed
		// sign-in.
		assertEquals(0, login(phone, "oldpass1"));
		LoginActivity login = open(LoginActivity.class, signIn);
		// Nothing is typed here: the sign-in must succeed with what the reset handed on, and the
		// prefs then hold the new password.
		click(login, R.id.login_btn_login);
		nextScreen(login);
		assertEquals(uid, setting().getInt("uid", 0));
		assertEquals("newpass1", setting().getString("password", null));
	}

	@Test
	public void registrationInThreeStepsWithPrivacyPageAndPortrait() throws Exception {
		String phone = newPhone();
		Register1Activity step1 = open(Register1Activity.class);
		click(step1, R.id.register_1_btn_secret);
		SecretActivity secret = open(SecretActivity.class, nextScreen(step1));
		// The privacy text arrives in the background, so the test waits until the web view has
		// loaded data before comparing it with the server's answer to the same request.
		waitUntil("the privacy page", () -> shadowOf(secret.wv).getLastLoadDataWithBaseURL() != null);
		assertEquals(api(PingRequests.pingSecret()), shadowOf(secret.wv).getLastLoadDataWithBaseURL().data);
		click(secret, R.id.secret_btn_sure);
		// Confirming closes the privacy screen, which leaves step one still open.
		assertTrue(secret.isFinishing());

		type(step1, R.id.register_1_et_name, "韩梅");
		type(step1, R.id.register_1_et_phone_no, phone);
		click(step1, R.id.step);
		Register2Activity step2 = open(Register2Activity.class, nextScreen(step1));
		assertEquals("短信已经发送!", toastAfter((Toast) null));
		// Step two sends the SMS as soon as it opens; this toast is kept so that the resend has to
		// show a new one.
		Toast sent = ShadowToast.getLatestToast();
		click(step2, R.id.register_2_btn_resend);
		assertEquals("短信已经发送!", toastAfter(sent));
		// The code is read from the server, so no real SMS is needed.
		type(step2, R.id.register_2_et_msgjudge, server.smsCode(phone));
		type(step2, R.id.register_2_et_password, "hanmei1");
		click(step2, R.id.step);
		Intent next = nextScreen(step2);

		sent = ShadowToast.getLatestToast();
		Register3Activity step3 = open(Register3Activity.class, next);
		// Step three confirms the code as soon as it opens.
		assertEquals("短信验证成功!", toastAfter(sent));
		pickPortrait(step3, R.id.register_3_img_upload);
		// The phone number makes the address unique for this run, so it is not already taken.
		type(step3, R.id.register_3_et_email, "hanmei" + phone + "@example.com");
		type(step3, R.id.register_3_et_company, "光明科技");
		type(step3, R.id.register_3_et_position, "设计师");
		click(step3, R.id.step);
		Intent entry = nextScreen(step3);
		assertEquals(AppEntryActivity.class.getName(), entry.getComponent().getClassName());
		assertTrue(entry.getBooleanExtra("INTOPRIMARY", false));

		int uid = setting().getInt("uid", 0);
		assertTrue(setting().getBoolean("isRegister", false));
		assertEquals(uid, login(phone, "hanmei1"));
		JSONObject me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		assertEquals("韩梅", me.getString("uname"));
		assertEquals("光明科技", me.getString("company"));
		assertEquals("设计师", me.getString("position"));
		// The portrait was uploaded: the profile's face address points into the upload folder.
		assertTrue(me.getString("face"), me.getString("face").contains("/files/upload"));
	}

	@Test
	public void registrationRefusesTakenEmailAndPhone() throws Exception {
		String phone = newPhone();
		// Step three is opened on its own, so the name, phone and password the earlier steps would
		// set go straight into UserInfo, and an SMS is requested so a code exists.
		UserInfo.setName("李雷");
		UserInfo.setPhone(phone);
		UserInfo.setPassword("lilei123");
		api(PingRequests.pingRegisterSendMsg(phone, false));
		Register3Activity step3 = open(Register3Activity.class,
				new Intent().putExtra("ARGS", new String[] { server.smsCode(phone) }));
		assertEquals("短信验证成功!", toastAfter((Toast) null));
		// An address another account already holds, so registration stops at the e-mail.
		type(step3, R.id.register_3_et_email, "wanglei@example.com");
		type(step3, R.id.register_3_et_company, "光明科技");
		type(step3, R.id.register_3_et_position, "工程师");
		Toast before = ShadowToast.getLatestToast();
		click(step3, R.id.step);
		assertEquals("email已注册或格式有误!", toastAfter(before));

		// The phone is registered to another account only now, after the SMS, so the next attempt
		// fails on the phone rather than the e-mail.
		server.addUser("韦青", phone, null, "weiqing1");
		type(step3, R.id.register_3_et_email, "lilei" + phone + "@example.com");
		before = ShadowToast.getLatestToast();
		click(step3, R.id.step);
		assertEquals("手机号码已注册或格式有误!", toastAfter(before));
		assertNull(shadowOf(step3).peekNextStartedActivity());

		before = ShadowToast.getLatestToast();
		Register2Activity step2 = open(Register2Activity.class);
		// Step two, opened with the taken phone in UserInfo, reports it and closes itself.
		assertEquals("手机号码已经被占用!", toastAfter(before));
		waitUntil("the step to close", step2::isFinishing);
	}

	@Test
	public void changePasswordChecksTheOldOneThenSignsOut() throws Exception {
		String phone = newPhone();
		int uid = server.addUser("钱进", phone, null, "qianjin1");
		session(uid);
		PasswordMaintainActivity screen = open(PasswordMaintainActivity.class);
		// Each box is ticked once its password has been accepted.
		CheckBox oldOk = screen.findViewById(R.id.password_cb_pw_old), newOk = screen.findViewById(R.id.password_cb_pw_new);
		type(screen, R.id.password_et_pw_old, "qianjin2");
		leave(screen, R.id.password_et_pw_old);
		// The old password is checked against the server when the field loses focus, so the result
		// arrives later.
		waitUntil("the old password checked", () -> error(screen, R.id.password_et_pw_old) != null);
		assertEquals("当前密码不正确 !", error(screen, R.id.password_et_pw_old).toString());
		assertFalse(oldOk.isChecked());

		type(screen, R.id.password_et_pw_old, "qianjin1");
		leave(screen, R.id.password_et_pw_old);
		waitUntil("the old password accepted", oldOk::isChecked);
		type(screen, R.id.password_et_pw_new, "qianjin9");
		type(screen, R.id.password_et_pw_dnew, "qianjin8");
		// The confirmation differs, so the new-password box stays unticked and save shows the
		// mismatch error.
		assertFalse(newOk.isChecked());
		click(screen, R.id.password_btn_save);
		assertEquals("两次密码不一致 ", error(screen, R.id.password_et_pw_dnew).toString());
		type(screen, R.id.password_et_pw_dnew, "qianjin9");
		// Typing a matching confirmation ticks the box at once, with no server call.
		assertTrue(newOk.isChecked());
		click(screen, R.id.password_btn_save);
		assertEquals(AppEntryActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		// Changing the password signs out: isRegister is cleared in the prefs, UserInfo is no
		// longer signed in, and the app returns to the entry screen.
		assertFalse(setting().getBoolean("isRegister", true));
		assertFalse(UserInfo.isLogin());
		assertEquals(uid, login(phone, "qianjin9"));
		// The server now accepts only the new password.
		assertEquals(0, login(phone, "qianjin1"));
	}

	@Test
	public void profileIsShownSavedAndGetsANewPortrait() throws Exception {
		String phone = newPhone();
		int uid = server.addUser("孙悦", phone, "sunyue" + phone + "@example.com", "sunyue12");
		session(uid);
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		// The profile loads in the background, so the test waits until the phone field shows the
		// number.
		waitUntil("the profile", () -> phone.equals(text(info, R.id.persional_info_tv_phone)));
		assertEquals("孙悦", text(info, R.id.persional_info_tv_name));
		assertEquals("sunyue" + phone + "@example.com", text(info, R.id.persional_info_tv_email));

		type(info, R.id.persional_info_tv_name, "孙悦然");
		type(info, R.id.persional_info_tv_company, "远山咨询");
		type(info, R.id.persional_info_tv_position, "经理");
		click(info, R.id.persional_info_btn_save);
		assertEquals("保存资料成功 !", dialogAfter(null));
		JSONObject me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		assertEquals("孙悦然", me.getString("uname"));
		assertEquals("远山咨询", me.getString("company"));
		assertEquals("经理", me.getString("position"));

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		deviceMediaStore();
		// Button 1 takes the camera path and writes its JPEG to the camera file.
		byte[] taken = pickPortrait(info, R.id.persional_info_img_album_content, 1, "/sdcard/tmphizz/tmpcamera.jpg");
		assertEquals("上传头像成功 !", dialogAfter(shown));
		String face = new JSONObject(api(PingRequests.pingPersonalInfo(uid))).getString("face");
		// A new portrait gives a new face address.
		assertNotEquals(me.getString("face"), face);
		// the server holds the photo as the camera wrote it, not the smaller preview
		try (InputStream held = new URL(face).openStream()) {
			assertArrayEquals(taken, held.readAllBytes());
		}
	}

	@Test
	public void profileRefusesBadAndTakenContacts() throws Exception {
		String phone = newPhone();
		int uid = server.addUser("周岚", phone, "zhoulan" + phone + "@example.com", "zhoulan1");
		session(uid);
		PersonalInfoActivity info = open(PersonalInfoActivity.class);
		waitUntil("the profile", () -> phone.equals(text(info, R.id.persional_info_tv_phone)));
		type(info, R.id.persional_info_tv_company, "青禾设计");
		// Company and position are filled in so that only the contact fields can be refused.
		type(info, R.id.persional_info_tv_position, "主编");
		type(info, R.id.persional_info_tv_phone, "11800000000");
		click(info, R.id.persional_info_btn_save);
		assertEquals("非法手机号!", error(info, R.id.persional_info_tv_phone).toString());
		type(info, R.id.persional_info_tv_phone, "1-380000000");
		click(info, R.id.persional_info_btn_save);
		assertEquals("非法手机号!", error(info, R.id.persional_info_tv_phone).toString());
		type(info, R.id.persional_info_tv_phone, phone);
		type(info, R.id.persional_info_tv_email, "zhoulan@");
		click(info, R.id.persional_info_btn_save);
		assertEquals("非法邮箱!", error(info, R.id.persional_info_tv_email).toString());
		// The field errors appear before anything is sent, so no dialog has been shown yet.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(info, R.id.persional_info_tv_email, "wanglei@example.com");
		click(info, R.id.persional_info_btn_save);
		assertEquals("email被占用 !", dialogAfter(null));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		type(info, R.id.persional_info_tv_email, "zhoulan" + phone + "@example.com");
		// With the e-mail restored, the save fails on 13800000001, which is held by another
		// account.
		type(info, R.id.persional_info_tv_phone, "13800000001");
		click(info, R.id.persional_info_btn_save);
		assertEquals("手机被占用 !", dialogAfter(shown));
		JSONObject me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		// Neither refused save changed the stored contacts.
		assertEquals(phone, me.getString("mobile"));
		assertEquals("zhoulan" + phone + "@example.com", me.getString("email"));
	}

	@Test
	public void settingsOpenTheirScreensAndSignOut() throws Exception {
		int uid = server.addUser("赵越", newPhone(), null, "zhaoyue1");
		session(uid);
		// setup runs the settings screen through create, start and resume, so it can be paused and
		// resumed below.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		idle();
		int[] buttons = { R.id.setting_btn_myinfo, R.id.setting_btn_password_maintain, R.id.setting_btn_soft_feedback,
				R.id.setting_btn_about };
		Class<?>[] screens = { PersonalInfoActivity.class, PasswordMaintainActivity.class, FeedbackActivity.class,
				AboutActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			click(settings, buttons[i]);
			assertEquals(screens[i].getName(), nextScreen(settings).getComponent().getClassName());
		}
		click(settings, R.id.setting_btn_grade);
		Intent rate = nextScreen(settings);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rating link opened in a browser is the address the server returns for pingScore.
		assertEquals(api(PingRequests.pingScore()), rate.getDataString());
		click(settings, R.id.setting_btn_recommend);
		Intent sms = nextScreen(settings);
		assertEquals("smsto:", sms.getDataString());
		// The recommendation opens the SMS editor in the form MinTool.sendMsg builds: no
		// recipient, and the text in sms_body.
		assertTrue(sms.getStringExtra("sms_body").contains("爱活动"));

		click(settings, R.id.setting_cb_remind);
		// The reminder switch has been written to the prefs by the time the screen pauses.
		controller.pause();
		assertTrue(setting().getBoolean("closeremind", false));
		controller.resume();

		click(settings, R.id.setting_btn_exit);
		// Leaving asks for confirmation, and the positive button signs out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AppEntryActivity.class.getName(), nextScreen(settings).getComponent().getClassName());
		assertFalse(setting().getBoolean("isRegister", true));
		assertFalse(UserInfo.isLogin());
	}

	@Test
	public void appFeedbackNeedsContentAndAValidEmail() throws Exception {
		int uid = server.addUser("吴桐", newPhone(), null, "wutong12");
		session(uid);
		FeedbackActivity feedback = open(FeedbackActivity.class);
		click(feedback, R.id.feedback_btn_submit);
		// An empty form is refused on the content field before anything is sent.
		assertEquals("反馈内容不能为空!", error(feedback, R.id.feedback_et_content).toString());
		// The uid makes the content unique, so the server's list shows whether this submission
		// arrived.
		String content = "希望活动列表能按距离排序 " + uid;
		type(feedback, R.id.feedback_et_content, content);
		type(feedback, R.id.feedback_et_email, "wutong@");
		click(feedback, R.id.feedback_btn_submit);
		assertEquals("非法邮箱!", error(feedback, R.id.feedback_et_email).toString());
		// A bad e-mail stops the submission before it reaches the server.
		assertFalse(server.feedbackContents().contains(content));

		type(feedback, R.id.feedback_et_email, "wutong@example.com");
		click(feedback, R.id.feedback_btn_submit);
		assertEquals("反馈成功 !", toastAfter((Toast) null));
		// The screen closes after the success toast.
		assertTrue(feedback.isFinishing());
		assertTrue(server.feedbackContents().contains(content));
	}

	@Test
	public void aboutAndWebPagesShowWhatTheyAreGiven() throws Exception {
		AboutActivity about = open(AboutActivity.class);
		waitUntil("the about page", () -> shadowOf(about.wv).getLastLoadDataWithBaseURL() != null);
		assertEquals(api(PingRequests.pingAbout()), shadowOf(about.wv).getLastLoadDataWithBaseURL().data);

		// The explain field of a meeting's details serves as sample HTML.
		String html = new JSONObject(api(PingRequests.pingMeetingDetails(1, "1"))).getString("explain");
		// a web view is driven from the UI thread, so the page is loaded when the screen is created
		AppWebActivity page = Robolectric.buildActivity(AppWebActivity.class, new Intent().putExtra(AppWebActivity.SOURCE, html)
				.putExtra(AppWebActivity.REQUEST_TYPE, AppWebActivity.TYPE_DATA)).create().get();
		assertEquals(html, shadowOf(page.wv).getLastLoadDataWithBaseURL().data);
		// A tel: link inside the page goes to the dialler as ACTION_DIAL with the same number
		// instead of being loaded.
		shadowOf(page.wv).getWebViewClient().shouldOverrideUrlLoading(page.wv, "tel:01088886666");
		Intent dial = nextScreen(page);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01088886666", dial.getDataString());

		String url = server.base() + "o/home/md_me/about";
		AppWebActivity site = Robolectric.buildActivity(AppWebActivity.class, new Intent().putExtra(AppWebActivity.SOURCE, url)
				.putExtra(AppWebActivity.REQUEST_TYPE, AppWebActivity.TYPE_URL)).create().get();
		// TYPE_URL loads the address itself rather than HTML data.
		assertEquals(url, shadowOf(site.wv).getLastLoadedUrl());
	}

	/** Signs the provider user in on the page the screen's web view loaded and plays the redirect. */
	private static boolean authorize(WebView web, String user) throws Exception {
		// ProviderStub gives the redirect the provider would send once the user signs in on the
		// loaded page; the return value tells whether the web view client handled it.
		String redirect = ProviderStub.redirectFor(shadowOf(web).getLastLoadedUrl(), user);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	@Test
	public void qqSignInCompletesTheProfileThenGoesHome() throws Exception {
		String phone = newPhone(), nick = "秋水" + phone;
		LoginThirdActivity third = open(LoginThirdActivity.class);
		click(third, R.id.login_third_btn_qq);
		BlogQQActivity blog = open(BlogQQActivity.class, nextScreen(third));
		// The client handles the redirect itself, closes the sign-in screen and starts the
		// profile-completion screen.
		assertTrue(authorize(blog.web_blog, nick));
		Intent complete = nextScreen(blog);
		assertTrue(blog.isFinishing());

		RegisterQQActivity register = open(RegisterQQActivity.class, complete);
		// Opening the completion screen uploads the provider's portrait at once and creates the
		// account; getUid(null) reads only the in-memory uid, because isRegister is still false in
		// the prefs.
		assertEquals("上传头像成功 !", dialogAfter(null));
		int uid = UserInfo.getUid(null);
		JSONObject me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		assertEquals(nick, me.getString("uname"));
		assertTrue(me.getString("face"), me.getString("face").contains("/files/upload"));
		// The account exists, but it is not kept for the next start until the profile is
		// completed.
		assertFalse(setting().getBoolean("isRegister", false));

		type(register, R.id.register_4_et_name, "秋水");
		type(register, R.id.register_4_et_phone, "1-380000000");
		type(register, R.id.register_4_et_company, "长河传媒");
		type(register, R.id.register_4_et_position, "编辑");
		click(register, R.id.step);
		assertEquals("非法手机号!", error(register, R.id.register_4_et_phone).toString());
		type(register, R.id.register_4_et_phone, phone);
		click(register, R.id.step);
		Intent home = nextScreen(register);
		assertTrue(home.getBooleanExtra("INTOPRIMARY", false));
		assertEquals(uid, setting().getInt("uid", 0));
		assertTrue(setting().getBoolean("isRegister", false));
		// The provider type and its access token are kept in prefs "setting" and also in the
		// provider's own prefs.
		assertEquals("third_QQ", setting().getString("third_type", null));
		String token = QQLoging.oauth.getAccessToken();
		assertEquals(token, setting().getString("third_access_token", null));
		assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("setting_qq", Context.MODE_PRIVATE)
				.getString("third_access_token", null));
		me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		assertEquals("秋水", me.getString("uname"));
		assertEquals(phone, me.getString("mobile"));

		// With fresh prefs, a second sign-in by the same provider user finds the existing account:
		// the same uid is stored without filling in the form again, and a new token is issued.
		session(0);
		BlogQQActivity again = open(BlogQQActivity.class);
		authorize(again.web_blog, nick);
		open(RegisterQQActivity.class, nextScreen(again));
		waitUntil("the account kept", () -> setting().getBoolean("isRegister", false));
		assertEquals(uid, setting().getInt("uid", 0));
		assertNotEquals(token, setting().getString("third_access_token", null));
	}

	@Test
	public void sinaSignInKeepsTheTokenAndGoesHome() throws Exception {
		String nick = "微光" + newPhone();
		LoginThirdActivity third = open(LoginThirdActivity.class);
		click(third, R.id.login_third_btn_sina);
		BlogSNActivity blog = open(BlogSNActivity.class, nextScreen(third));
		assertTrue(authorize(blog.web_blog, nick));
		// This provider's sign-in needs no completion form and goes straight home with the account
		// stored.
		Intent home = nextScreen(blog);
		assertTrue(home.getBooleanExtra("INTOPRIMARY", false));
		assertEquals("third_SINA", setting().getString("third_type", null));
		assertTrue(setting().getBoolean("isRegister", false));
		int uid = setting().getInt("uid", 0);
		String token = setting().getString("third_access_token", "");
		assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("setting_sn", Context.MODE_PRIVATE)
				.getString("third_access_token", null));
		JSONObject me = new JSONObject(api(PingRequests.pingPersonalInfo(uid)));
		// The account takes its name from the provider's nickname.
		assertEquals(nick, me.getString("uname"));
	}
}
