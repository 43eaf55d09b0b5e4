/*
 * Second registration step: on entry handleLastActivity asks the server to send an SMS code to the
 * phone stored by Register1Activity, and the resend button repeats the request. Numeric replies
 * map to toasts (1 sent, -1 number missing, 0 number taken). The step button then checks the code
 * and a password of at least six characters, stores the password in UserInfo and opens
 * Register3Activity with the code.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

public class Register2Activity extends SectActivity {
	EditText et_msgJudge, et_password;
	Button btn_resend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_2);
		ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
	}

	public void myClickHandler(View target) {
		switch (target.getId()) {
			case R.id.step:
				goNextActivity();
				break;
			default:
				break;
		}
	}

	@Override
	public void initialBtns() {
		btn_resend = (Button) findViewById(R.id.register_2_btn_resend);
		et_msgJudge = (EditText) findViewById(R.id.register_2_et_msgjudge);
		et_password = (EditText) findViewById(R.id.register_2_et_password);
	}

	@Override
	public void initialListener() {
		finish(findViewById(R.id.back));
		btn_resend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reSendMsg();
			}
		});
	}

	/**
	 * Sends the same request as handleLastActivity but through runHttpDefault, so it does not
	 * touch the dialog used on entry.
	 */
	protected void reSendMsg() {
		boolean type = false;
		String phone = UserInfo.getPhone();
		params = PingRequests.pingRegisterSendMsg(phone, type);
		runHttpDefault(params, new HttpCallBack() {

			@Override
			public void callBack(String str) {
				// sentinel kept when the response is not a number
				int msg = -20120629;
				try {
					msg = Integer.parseInt(str);
				} catch (Exception e) {
					showError(e);
					postString("数据解析失败!");
				}
				// The sentinel falls to the default branch, so a non-numeric reply shows only the
				// parse failure toast.
				switch (msg) {
					case 1:
						postString("短信已经发送!");
						break;
					case -1:
						postString("手机号码不存在!");
						break;
					case 0:
						postString("手机号码已经被占用!");
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void handleLastActivity() {
		boolean type = false;
		String phone = UserInfo.getPhone();
		params = PingRequests.pingRegisterSendMsg(phone, type);
		// A reply of 1 closes the dialog with dismissDialogMine and returns; every other outcome,
		// including a parse failure, ends in dismissDialogMineFinish.
		runHttpMine(params, new HttpCallBack() {

			@Override
			public void callBack(String str) {
				// sentinel kept when the response is not a number
				int msg = -20120629;
				try {
					msg = Integer.parseInt(str);
				} catch (Exception e) {
					showError(e);
					postString("数据解析失败!");
				}
				switch (msg) {
					case 1:
						postString("短信已经发送!");
						dismissDialogMine();
						return;
					case -1:
						postString("手机号码不存在!");
						break;
					case 0:
						postString("手机号码已经被占用!");
						break;
					default:
						break;
				}
				dismissDialogMineFinish();
			}
		});
	}

	@Override
	public void goNextActivity() {
		String judge = et_msgJudge.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		if (judge.length() == 0) {
			et_msgJudge.setError("验证码不能为空!");
			return;
		}
		// The length is checked after trimming, so surrounding spaces do not count toward the six
		// characters.
		if (password.length() < 6) {
			et_password.setError("最短6位密码!");
			return;
		}
		UserInfo.setPassword(password);
		// The code travels as the only element of the ARGS string array; the password goes through
		// UserInfo instead.
		String[] args = new String[]{judge};
		Intent intent = new Intent();
		intent.putExtra("ARGS", args);
		intent.setClass(this, Register3Activity.class);
		startActivity(intent);
	}
}
