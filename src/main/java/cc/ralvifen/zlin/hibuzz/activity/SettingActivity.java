/*
 * Shows the settings page and links its buttons to profile, password, feedback and about screens,
 * a rating link, a share message and logout. The push-reminder checkbox is stored under
 * "closeremind" in the private "setting" preferences: onCreate reads it and onPause writes it back
 * through the shared editor field. Logout asks for confirmation, then clears the "isRegister"
 * flag, returns to the entry screen, stops the push service and resets the login state in
 * UserInfo.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.service.PushNoteService;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.MinTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.AlertDialogCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

/**
 * 设置页
 */
public class SettingActivity extends  SectActivity{

	/**
	 * 我的信息
	 */
	Button btn_myinfo;
	/**
	 * 密码修改
	 */
	Button btn_password_maintain;
	/**
	 * 关闭推送
	 */
	CheckBox cb_close_remind;
	/**
	 * 给小智评分
	 */
	Button btn_grade;
	/**
	 * 软件反馈
	 */
	Button btn_soft_feedback;
	/**
	 * 推荐给好友
	 */
	Button btn_recommend;
	/**
	 * 关于小智
	 */
	Button btn_about;
	/**
	 * 退出
	 */
	Button btn_exit;
	/**
	 * Opened once in onCreate and reused by onPause, so each save goes through the same editor on
	 * the "setting" file.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences setting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting, -123456781);
		
		setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
		editor= setting.edit();
		
		boolean isClose = setting.getBoolean("closeremind", false);
		// The box shows the saved value, or false when the key was never written, so it starts
		// unchecked on first run; this relies on initialBtns having assigned cb_close_remind by
		// this point, or the field is still null.
		cb_close_remind.setChecked(isClose);
	}
	
	/**
	 * 按钮事件
	 * @param target
	 */
	public void myClickHandler(View target){
		
		MActivity.listenerClick(this, PersonalInfoActivity.class, btn_myinfo); //个人资料
	}

	@Override
	public void initialBtns() {
		
		btn_myinfo = (Button) findViewById(R.id.setting_btn_myinfo); //个人资料
		btn_password_maintain = (Button) findViewById(R.id.setting_btn_password_maintain); //密码维护
		cb_close_remind = (CheckBox) findViewById(R.id.setting_cb_remind); //关闭推送
		btn_grade = (Button) findViewById(R.id.setting_btn_grade); //软件评分
		btn_soft_feedback = (Button) findViewById(R.id.setting_btn_soft_feedback); //软件反馈
		btn_recommend = (Button) findViewById(R.id.setting_btn_recommend); //推荐
		btn_about = (Button) findViewById(R.id.setting_btn_about); //关于小智
		btn_exit = (Button) findViewById(R.id.setting_btn_exit); //退出
	}

	@Override
	public void initialListener() {
		MActivity.listenerClick(this, PersonalInfoActivity.class, btn_myinfo); //个人资料
		MActivity.listenerClick(this, PasswordMaintainActivity.class, btn_password_maintain); //密码维护
		btn_grade.setOnClickListener(new View.OnClickListener() { //软件评分
			public void onClick(View v) {
				// Fetches the rating address while a dialog is shown, then hands the returned text
				// to MinTool.sendUrl.
				runHttpPureDialog(PingRequests.pingScore(), new HttpCallBack() {
					
					@Override
					public void callBack(String result) {
						// A null or empty reply opens nothing, so a failed request leaves the page
						// as it was.
						if(result!=null&&result.length()>0){
							MinTool.sendUrl(This,result);
						}
					}
				});
			}
		});
		MActivity.listenerClick(this, FeedbackActivity.class, btn_soft_feedback); //软件反馈
		btn_recommend.setOnClickListener(new View.OnClickListener() { //推荐
			public void onClick(View v) {
				String msg ="我使用\"爱活动\"参加活动";
				// The fixed recommendation text is passed as is to MinTool.sendMsg.
				MinTool.sendMsg(This,msg);
			}
		});
		MActivity.listenerClick(this, AboutActivity.class, btn_about); //关于
		btn_exit.setOnClickListener(new View.OnClickListener() { //退出
			public void onClick(View v) {
				String content = "是否退出登陆";
				String btnLeft = "退出"; 
				String btnRight = "取消";
				getDialogShow(content,btnLeft,btnRight, new AlertDialogCallBack() {
					
					@Override
					public void callBack() {
						// These locals open the same "setting" file as the fields; commit writes
						// synchronously, so the cleared flag is stored before the entry screen
						// starts.
						SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor= setting.edit();
						editor.putBoolean("isRegister", false);  
						editor.commit();
						
						Intent acEntry = new Intent(This,AppEntryActivity.class);
						// If AppEntryActivity is already in the task, the activities above it are
						// finished instead of another copy being stacked.
						acEntry.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(acEntry);
						
						Intent intent = new Intent(This, PushNoteService.class);
						stopService(intent);
						
						// Both UserInfo flags are reset after the service stop so the rest of the
						// app sees a logged-out state.
						UserInfo.setStartService(false);
						UserInfo.setLogin(false);
					}
				});
			}
		});
	}
	
	@Override
	protected void handleLastActivity() {
		discardProgress();
	}
	
	/**
	 * 设置标题
	 */
	@Override
	protected void initHeader(View header1, View header2,View headerCustomer,LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer , sect_header );
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow1);
		Button btn_title = (Button) findViewById(R.id.header2_title);
		btn_title.setText("设置");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saved on every pause, so the value read in onCreate reflects the checkbox as last left.
		editor.putBoolean("closeremind", cb_close_remind.isChecked());
		editor.commit();
	}
}
