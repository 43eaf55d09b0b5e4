/*
 * Collects general feedback about the software and sends it to the server. goNextActivity
 * validates the form and posts the request; the HTTP callback forwards the response as message 1
 * to the responseHandler created in handleResponse, which reports success and closes the screen,
 * or shows a failure dialog.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

public class FeedbackActivity extends SectActivity {

    EditText et_content, et_name, et_email;
    TextView tv_hint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.feedback, -123456781);
    }

    /**
     * Routes the submit button to goNextActivity, which does all validation and sending.
     */
    public void myClickHandler(View target) {
	switch (target.getId()) {
	case R.id.feedback_btn_submit:
	    goNextActivity();
	    break;

	default:
	    break;
	}
    }

    @Override
    public void initialBtns() {
	et_content = (EditText) findViewById(R.id.feedback_et_content);
	et_name = (EditText) findViewById(R.id.feedback_et_name);
	et_email = (EditText) findViewById(R.id.feedback_et_email);
	tv_hint = (TextView) findViewById(R.id.feedback_tv_hint);
    }

    @Override
    public void initialListener() {
	et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		// The hint hides while the content field has focus and returns on losing focus only if the
		// field is still blank.
		if (hasFocus)
		    tv_hint.setVisibility(View.GONE);
		else if (et_content.getText().toString().trim().length() == 0)
		    tv_hint.setVisibility(View.VISIBLE);
	    }
	});
    }

    @Override
    protected void handleLastActivity() {
    }

    @Override
    protected void handleResponse() {
	discardProgress();
	responseHandler = new Handler() {
	    @Override
	    public void dispatchMessage(Message msg) {
		// Only message 1, sent by goNextActivity's callback, carries a server response.
		if (msg.what == 1) {
		    String response = (String) msg.obj;
		    // Success is a response of "1", compared ignoring case; a null response falls into the
		    // failure branch.
		    if ("1".equalsIgnoreCase(response)) {
			showTextShort("反馈成功 !");
			finish();
		    } else {
			getDialogShow("反馈失败 !", "确定", null);
		    }
		}
	    }
	};
    }

    @Override
    protected void initHeader(View header1, View header2,
	    View headerCustomer, LinearLayout sect_header) {
	super.initHeader(header1, header2, headerCustomer, sect_header);
	header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
	((Button) findViewById(R.id.header2_title)).setText("软件反馈");
    }

    @Override
    public void goNextActivity() {
	String content = et_content.getText().toString().trim();
	String email = et_email.getText().toString().trim();
	String name = et_name.getText().toString().trim();
	// Email is optional: it is validated only when non-empty, and a bad email is reported before
	// empty content is.
	if (email.length() > 0 && !MActivity.isEmail(email)) {
	    et_email.setError("非法邮箱!");
	} else if (content.length() == 0) {
	    et_content.setError("反馈内容不能为空!");
	} else {
	    // Name may be empty; it is sent as typed, trimmed.
	    params = PingRequests.pingFeedback(UserInfo.getUid(This), name,
		    email, content);
	    runHttpPureDialog(params, new HttpCallBack() {
		@Override
		public void callBack(String response) {
		    responseHandler.sendMessage(responseHandler.obtainMessage(1,
			    response));
		}
	    });
	}

    }
}
