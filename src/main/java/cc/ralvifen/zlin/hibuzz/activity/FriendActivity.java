/*
 * Shows another user's profile, whose uid is args[0] from the ARGS extra, and lets the viewer
 * follow or unfollow them, open a chat, or browse their posts. handleLastActivity requests the
 * profile, and its callback posts the reply as message 1 to responseHandler. The handler parses it
 * into jobject, fills the views and sets the follow box. Toggling the box sends a follow or
 * unfollow request whose integer reply comes back as message 2, and any reply other than 1 flips
 * the box back.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

/**
 * @Description 用户
 * 
 */

public class FriendActivity extends SectActivity {

    ImageView image_portrait;
    TextView tv_name, tv_company, tv_job, tv_email;
    CheckBox cb_isfriend;
    Button btn_setchat, btn_view_buzz;

    /**
     * Only index 0, the other user's uid, is ever read, so the ARGS extra must hold at least one
     * element.
     */
    String[] args;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.friend_info, -123456781);
	args = getIntent().getStringArrayExtra("ARGS");
	// btn_view_buzz is used right after setContentView, so initialBtns must already have bound it
	// by this point or this line throws.
	btn_view_buzz.getPaint().setFakeBoldText(true);
	ButtonFocusChangeListener.setViewFocusChanged(btn_view_buzz);
    }

    public void myClickHandler(View v) {
    }

    public void initialBtns() {
	image_portrait = (ImageView) findViewById(R.id.friend_image_portrait);
	tv_name = (TextView) findViewById(R.id.friend_tv_name);
	tv_company = (TextView) findViewById(R.id.friend_tv_company);
	tv_job = (TextView) findViewById(R.id.friend_tv_job);
	tv_email = (TextView) findViewById(R.id.friend_tv_email);
	cb_isfriend = (CheckBox) findViewById(R.id.friend_btn_isfriend);
	btn_setchat = (Button) findViewById(R.id.friend_btn_setchat);
	btn_view_buzz = (Button) findViewById(R.id.friend_btn_wiew_buzz);
    }

    public void initialListener() {
	// Only changes the label: checked shows the unfollow text, unchecked the follow text. It fires
	// for user taps and for the setChecked calls in the response handler alike.
	cb_isfriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    cb_isfriend.setText("取消关注");
		} else {
		    cb_isfriend.setText("关注");
		}
	    }
	});
	// Runs after the tap has already toggled the box, so isChecked() is the state the user is
	// asking for.
	cb_isfriend.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		final String other_uid = args[0];
		// The own uid is turned into text and compared without case. On one's own profile a dialog
		// is shown and the toggle is undone, so the box keeps its earlier state.
		if (other_uid.equalsIgnoreCase(UserInfo.getUid(This) + "")) {
		    getDialogShow("不能关注自己 !", "确定", null);
		    cb_isfriend.setChecked(!cb_isfriend.isChecked());
		    return;
		}
		if (cb_isfriend.isChecked())
		    params = PingRequests.pingAttentionUser(UserInfo.getUid(This), other_uid);
		else
		    params = PingRequests.pingAttentionUserUn(UserInfo.getUid(This), other_uid);
		runHttpPureDialog(params, new HttpCallBack() {

		    public void callBack(String resp) {
			// MIN_VALUE stands for a null or unparsable reply; it reaches the handler as arg1 and,
			// not being 1, is reported as a failure.
			int data = Integer.MIN_VALUE;
			if (resp != null) {
			    try {
				data = Integer.parseInt(resp);
			    } catch (Exception e) {
				showError(e);
			    }
			}
			// The result goes to responseHandler as what 2 with the value in arg1, so the dialog
			// and checkbox work runs on the handler's looper thread rather than inside the
			// callback.
			responseHandler.sendMessage(responseHandler.obtainMessage(2, data, data));
		    }
		});

	    }
	});
	btn_setchat.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		final String other_uid = args[0];
		if (other_uid.equalsIgnoreCase(UserInfo.getUid(This) + "")) {
		    getDialogShow("不能和自己对话 !", "确定", null);
		    return;
		}
		Intent intent = new Intent(This, ChatActivity.class);
		intent.putExtra("ARGS", new String[] { other_uid });
		startActivity(intent);
	    }
	});
	btn_view_buzz.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// jobject is only assigned when message 1 is handled, so this needs the profile reply to
		// have arrived.
		final String uname = jobject.optString("uname");
		final String other_uid = args[0];
		Intent intent = new Intent(This, BuzzActivity.class);
		intent.putExtra("uname", uname);
		intent.putExtra("other_uid", other_uid);
		startActivity(intent);
	    }
	});
    }

    @Override
    protected void handleLastActivity() {
	// The reply string is forwarded to the handler unchanged as message 1.
	params = PingRequests.pingFriendInfo(UserInfo.getUid(This), args[0]);
	runHttpProgress(params, new HttpCallBack() {

	    public void callBack(String resp) {
		responseHandler.sendMessage(responseHandler.obtainMessage(1, resp));
	    }
	});
    }

    @Override
    protected void handleResponse() {
	responseHandler = new Handler() {
	    public void handleMessage(Message msg) {
		// what 1 is the profile reply and what 2 the follow result; each case is checked on its
		// own.
		if (msg.what == 1) {
		    jobject = MjsonFormat.formatSimpleObject((String) msg.obj);
		    // If parsing fails, an error text is shown in the progress dialog and no view is
		    // filled.
		    if (jobject == null) {
			getDialogShowProgress("解析数据失败!");
			return;
		    }
		    discardProgress();
		    final String uname = jobject.optString("uname");
		    String company = jobject.optString("company");
		    String position = jobject.optString("position");
		    String email = jobject.optString("email");
		    String face = jobject.optString("face");
		    // Only 1 checks the box. Any other value, including a missing key (optInt gives 0),
		    // leaves it unchecked, and either call triggers the relabel listener.
		    int is_friend = jobject.optInt("is_friend");
		    jobject.optInt("is_public");
		    jobject.optString("mobile");
		    handlerIconOneIcon(image_portrait, face);
		    tv_name.setText(uname);
		    tv_company.setText(company);
		    tv_email.setText(email);
		    tv_job.setText(position);
		    ((Button) findViewById(R.id.header2_title)).setText(uname + "的资料");
		    if (is_friend == 1) {
			cb_isfriend.setChecked(true);
		    } else {
			cb_isfriend.setChecked(false);
		    }

		}
		if (msg.what == 2) {
		    String body;
		    // The box already shows the requested state. For example, checked with arg1 1 gives
		    // the follow-success dialog.
		    if (cb_isfriend.isChecked()) {
			body = "关注";
		    } else {
			body = "取消关注";
		    }
		    // 0, other codes and MIN_VALUE all count as failure and restore the box to its state
		    // before the tap.
		    if (msg.arg1 == 1) {
			getDialogShow(body + "成功 !", "确定", null);
		    } else {
			getDialogShow(body + "失败 !", "确定", null);
			cb_isfriend.setChecked(!cb_isfriend.isChecked());
		    }
		}
	    }
	};
    }

    @Override
    protected void initHeader(View header1, View header2, View header3, LinearLayout headerLL) {
	super.initHeader(header1, header2, header3, headerLL);
	header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
    }
}
