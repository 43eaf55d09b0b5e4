package cc.ralvifen.zlin.hibuzz;

import cc.ralvifen.zlin.hibuzz.activity.LoginActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.activity.Register1Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends ScreenTest {

	@Test
	public void signInRefusesEmptyNameAndShortPassword() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_et_username, "");
		type(login, R.id.login_et_password, "123456");
		click(login, R.id.login_btn_login);
		assertEquals("用户名不能为空!", error(login, R.id.login_et_username).toString());

		type(login, R.id.login_et_username, "lily");
		type(login, R.id.login_et_password, "12345");
		click(login, R.id.login_btn_login);
		assertEquals("最短6位密码!", error(login, R.id.login_et_password).toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registrationStepOneRefusesBadPhones() {
		Register1Activity register = open(Register1Activity.class);
		type(register, R.id.register_1_et_name, "Lily");
		type(register, R.id.register_1_et_phone_no, "1380000000");
		click(register, R.id.step);
		assertEquals("请输入11位手机号!", error(register, R.id.register_1_et_phone_no).toString());

		type(register, R.id.register_1_et_phone_no, "11800000000");
		click(register, R.id.step);
		assertEquals("非法手机号!", error(register, R.id.register_1_et_phone_no).toString());
		assertNull(shadowOf(register).getNextStartedActivity());
	}
}
