/*
 * First step of password recovery: checks the typed phone number, then asks the server to send a
 * verification SMS. A tap on R.id.step reaches goNextActivity through myClickHandler. The server
 * reply is posted as message 1 to responseHandler, which picks a dialog from the reply code. On
 * success it opens LoginForget2Activity with the number as the username extra.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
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
 * @Description 登陆忘记密码第一步
 * 
 */

public class LoginForget1Activity extends SectActivity{

    EditText et_phone;

    /**
     * Kept in a field because the handler reads it later to pass on to step two.
     */
    String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.logon_forget1);
	ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
    }

    public void myClickHandler(View v) {
	switch (v.getId()) {
	case R.id.step:
	    goNextActivity();
	    break;
	}
    }

    @Override
    public void initialBtns() {
	et_phone = (EditText) findViewById(R.id.forget1_et_username);
    }

    @Override
    public void initialListener() {
	finish(findViewById(R.id.back));
    }

    @Override
    protected void goNextActivity() {
	phone = et_phone.getText().toString().trim();
	if (phone.length() == 0) {
	    et_phone.setError("手机号不能为空!");
	    return;
	}
	if (phone.length() != 11) {
	    et_phone.setError("请输入11位手机号!");
	    return;
	}
	// The first two characters must be digits forming a number from 12 to 19. A number starting 13
	// gives 13 and passes, one starting 10 fails, and a non-digit start gives 0 and fails.
	int header = phone.matches("\\d{2}.*") ? Integer.parseInt(phone.substring(0, 2)) : 0;
	if (header > 11 && header < 20) {
	} else {
	    et_phone.setError("非法手机号!");
	    return;
	}
	boolean type = true;
	params = PingRequests.pingRegisterSendMsg(phone, type);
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
	    // Overriding dispatchMessage instead of handleMessage sends every message straight here.
	    public void dispatchMessage(Message msg) {
		if (msg.what == 1) {
		    String resp = (String) msg.obj;
		    // Reply codes: 1 means sent and moves to step two, 0 means the number is taken, -1
		    // means it is unknown, and anything else, null included, is a send failure.
		    if ("0".equals(resp)) {
			getDialogShow("手机号码已经被占用 !", "确定", null);
		    } else if ("1".equals(resp)) {
			getDialogShow("短信已经发送 !", "确定", null);
			Intent intent = new Intent(This, LoginForget2Activity.class);
			intent.putExtra("username", phone);
			startActivity(intent);
		    } else if ("-1".equals(resp)) {
			getDialogShow("手机号码不存在 !", "确定", null);
		    } else {
			getDialogShow("发送失败 !", "确定", null);
		    }

		}
	    }
	};
    }
}
