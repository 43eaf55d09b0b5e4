/*
 * Second step of password recovery: reads the SMS code and the new password typed twice, then
 * sends them with the phone number from the username extra. The reply reaches responseHandler as
 * message 1. On success the new credentials are saved into the setting preferences, which
 * LoginActivity reads to prefill its fields. LoginActivity is then started with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

/**
 * @Description  登陆忘记密码第二步
 *
 */

public class LoginForget2Activity extends SectActivity {

	EditText et_code;
	EditText et_password;
	EditText et_dpassword;

	/**
	 * Both username and dpassword are kept as fields because the handler writes them to the
	 * preferences after the reply.
	 */
	String username;
	String dpassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logon_forget2);
		ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
	}

	public void myClickHandler(View v) {
		switch (v.getId()) {
		case R.id.step:
			goNextActivity();
			break;
		}
	}

	public void initialBtns() {
		et_code = (EditText) findViewById(R.id.forget2_et_code);
		et_password = (EditText) findViewById(R.id.forget2_et_password);
		et_dpassword = (EditText) findViewById(R.id.forget2_et_dpassword);
	}

	public void initialListener() {
		finish(findViewById(R.id.back));
	}
	  public void goNextActivity() {
			final String code = et_code.getText().toString().trim();
			final String password = et_password.getText().toString().trim();
			dpassword = et_dpassword.getText().toString().trim();
			// The checks run in order: code non-empty, password at least six characters,
			// confirmation equal. The first one that fails sets its error and stops.
			if (code.length() == 0) {
				et_code.setError("验证码不能为空!");
				return;
			}
			if (password.length() < 6) {
				et_password.setError("最短6位密码!");
				return;
			}
			if(!password.equals(dpassword)){
				et_dpassword.setError("两次密码不一致 !");
				return;
			}
			username = getIntent().getStringExtra("username");
			
			// dpassword equals password here, so sending the confirmation sends the new password.
			params = PingRequests.pingLoginResetPassword(username, code, dpassword);
			this.runHttpPureDialog(params, new HttpCallBack() {

				@Override
				public void callBack(String resp) {
					responseHandler.sendMessage(responseHandler.obtainMessage(1, resp));
				}
			});
	  }
	  
		@Override
		protected void handleResponse() {
			responseHandler = new Handler() {
				public void dispatchMessage(Message msg) {
					if (msg.what == 1) {
						String resp = (String) msg.obj;
						// Only 1 changes state. 0, -1 and -2 show their dialogs, and any other
						// reply is ignored without a message.
						if ("0".equals(resp)) {
							getDialogShow("重设密码失败 !", "确定", null);
						} else if ("1".equals(resp)) {
							showText("重设密码成功 !");
							SharedPreferences setting=getSharedPreferences("setting",MODE_PRIVATE);
							SharedPreferences.Editor editor=setting.edit();
							editor.putString("username", username);
							editor.putString("password", dpassword);
							editor.commit();
							Intent intent = new Intent(This, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else if ("-1".equals(resp)) {
							getDialogShow("手机号码不存在 !", "确定", null);
						}else if ("-2".equals(resp)) {
							getDialogShow("手机验证码错误 !", "确定", null);
						}
					}
				}
			};
		}

}
