/*
 * Signs a user in with a username and password, prefilled from the private setting preferences
 * that the last successful login saved. goNextActivity checks the fields and sends the login
 * request with the device id and calculateIps(). Its callback reads the reply as a uid: 0 means
 * bad credentials, and any other integer is stored in UserInfo and the preferences.
 * AppEntryActivity is then opened with CLEAR_TOP. The forgot-password button starts the two-step
 * reset flow.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

public class LoginActivity extends SectActivity {
	
	Button btn_login;
	EditText et_username;
	EditText et_password;
	Button btn_forget;
	
	/**
	 * The setting store holds username, password, uid, third_type and isRegister;
	 * LoginForget2Activity writes the same username and password keys.
	 */
	SharedPreferences setting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setting=getSharedPreferences("setting",MODE_PRIVATE);
		// The empty defaults leave both fields blank when nothing has been saved yet.
		String username=setting.getString("username", "");
		String password=setting.getString("password", "");
		et_username.setText(username);
		et_password.setText(password);
		ButtonFocusChangeListener.setViewFocusChanged(btn_login);
		ButtonFocusChangeListener.setViewFocusChanged(btn_forget);
	}

	public void myClickHandler(View v) {
		v.getId();
	}
	@Override
	public void initialBtns() {//login
		btn_login=(Button) findViewById(R.id.login_btn_login);
		et_username=(EditText) findViewById(R.id.login_et_username);
		et_password=(EditText) findViewById(R.id.login_et_password);
		btn_forget=(Button) findViewById(R.id.login_btn_forget);
		
	}

	@Override
	public void initialListener() {
		 finish(findViewById(R.id.back));
		btn_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goNextActivity();
			}
		});
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MActivity.startActivity(This, LoginForget1Activity.class);
			}
		});
	}
	/**
	 * 登陆操作
	 */
	@Override
	protected void goNextActivity() {
		final String username = et_username.getText().toString().trim();
		final String password = et_password.getText().toString().trim();
		// Checks are made on trimmed text. The username must be non-empty and the password at
		// least six characters, so "12345" is rejected.
		if (username.length() == 0) {
			et_username.setError("用户名不能为空!");
			return;
		}
		if (password.length() < 6) {
			et_password.setError("最短6位密码!");
			return;
		}
		String deviceId = this.getApp().getTm().getDeviceId();
		// getDeviceId can return null, so an empty string is sent in its place.
		if (deviceId == null)
			deviceId = "";
		params = PingRequests.pingLogin(username, password, deviceId, calculateIps());

		this.runHttpDefault(params, new HttpCallBack() {

			@Override
			public void callBack(String resp) {
				int uid;
				// A reply that is not an integer, null included, ends with a parse-error message
				// and changes no state.
				try {
					uid = Integer.parseInt(resp);
				} catch (Exception e) {
					showError(e);
					postString("数据解析失败!");
					return;
				}
				switch (uid) {
				case 0:
					postString("用户名或密码错 !");
					break;
				// Any nonzero value, negative ones too, is taken as the user's uid.
				default: 
					postString("登陆成功!");
					showLog("uid", uid);
					UserInfo.setUid(uid);
					UserInfo.setLogin(true);
					UserInfo.setPassword(password);
					UserInfo.setUsername(username);
					SharedPreferences.Editor editor=setting.edit();
					editor.putInt("uid", UserInfo.getUid(This));
					editor.putString("third_type", "");
					editor.putBoolean("isRegister", true);
					editor.putString("username", username);
					editor.putString("password", password);
					// commit writes synchronously, so the saved values are in place before the
					// next screen starts.
					editor.commit();
					Intent intent = new Intent(This, AppEntryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("INTOPRIMARY", true);
					startActivity(intent);	
				}
			}
		});

	}

}
