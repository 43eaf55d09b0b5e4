/*
 * First registration step: the protocol box starts checked, and the step button checks it, then
 * validates the phone number and name, stores both in UserInfo and opens Register2Activity. Each
 * failed check puts an error on its field and stops.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

public class Register1Activity extends SectActivity {
	EditText et_phone, et_name;
	Button btn_next, btn_secret;
	CheckBox cb_protocol;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_1);
		cb_protocol.setChecked(true);
		ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
		ButtonFocusChangeListener.setViewFocusChanged(btn_secret);
	}

	public void myClickHandler(View target) {
		switch (target.getId()) {
			case R.id.step:
				// With the box unchecked only a toast is shown and nothing is validated.
				if (!cb_protocol.isChecked()) {
					showText("请同意隐私协议 !");
					return;
				}
				goNextActivity();
				break;
			default:
				break;
		}
	}

	@Override
	public void initialBtns() {
		et_phone = (EditText) findViewById(R.id.register_1_et_phone_no);
		et_name = (EditText) findViewById(R.id.register_1_et_name);
		btn_next = (Button) findViewById(R.id.next);
		cb_protocol = (CheckBox) findViewById(R.id.register_1_cb_protocol);
		btn_secret = (Button) findViewById(R.id.register_1_btn_secret);

		btn_secret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The privacy text opens in SecretActivity without leaving this step.
				Intent intent = new Intent(This, SecretActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public void initialListener() {
		finish(findViewById(R.id.back));
	}

	@Override
	public void goNextActivity() {
		String phone = et_phone.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		if (phone.length() == 0) {
			et_phone.setError("手机号不能为空!");
			return;
		}
		if (phone.length() != 11) {
			et_phone.setError("请输入11位手机号!");
			return;
		}
		// The first two characters are read as a number only when both are digits, otherwise 0;
		// only 12 to 19 pass, so "13…" passes while "11…" or "a1…" fail.
		int header = phone.matches("\\d{2}.*") ? Integer.parseInt(phone.substring(0, 2)) : 0;
		if (header <= 11 || header >= 20) {
			et_phone.setError("非法手机号!");
			return;
		}
		if (name.length() == 0) {
			et_name.setError("名字不能为空!");
			return;
		}
		// The phone is stored as both phone and username; Register2Activity reads it back with
		// getPhone for the SMS request.
		UserInfo.setName(name);
		UserInfo.setPhone(phone);
		UserInfo.setUsername(phone);
		Intent intent = new Intent();
		intent.setClass(this, Register2Activity.class);
		startActivity(intent);
	}
}
