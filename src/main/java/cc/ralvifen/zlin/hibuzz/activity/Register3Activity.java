/*
 * Third registration screen: it first checks the SMS code from the previous step, then collects
 * email, company, position and an optional avatar taken from the album or the camera. On submit it
 * checks the fields and sends the registration request on a worker thread. A positive numeric
 * reply is taken as the new uid, after which the chosen avatar is uploaded, login data is saved,
 * and the entry screen is opened. The params field and uploadImageFile are shared between the UI
 * thread and that worker thread.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.io.File;

/**
 * 注册第三步
 */
public class Register3Activity extends SectActivity{

	/**
	 * Bound in initialBtns; these views are null until that runs.
	 */
	EditText et_email,et_company,et_position;
	ImageView img_upload;
	/**
	 * Null means no avatar was chosen. It is set only in onActivityResult after RESULT_OK, and the
	 * worker thread skips the upload while it is null.
	 */
	File uploadImageFile = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_3);

		ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
	}

	public void myClickHandler(View target) {
		switch (target.getId()) {
		case R.id.step:
			goNextActivity();
			break;
		}
	}

	@Override
	public void initialBtns() {
		et_email = (EditText) findViewById(R.id.register_3_et_email);
		et_company = (EditText) findViewById(R.id.register_3_et_company);
		et_position = (EditText) findViewById(R.id.register_3_et_position);

		img_upload = (ImageView) findViewById(R.id.register_3_img_upload);
	}

	@Override
	public void initialListener() {

		finish(findViewById(R.id.back));

		img_upload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without external storage the picker dialog is never opened.
				if(!MActivity.detectSDCardAvailability()) {
					showTextShort("sd卡读取错误, 无法上传头像!");
					return ;
				}
				loadDialogUploadImg();
			}
		});
	}

	@Override
	protected void handleLastActivity() {
		// 获取手机号
		String phone = UserInfo.getPhone();

		// 获取用户输入的验证码
		String judge = getIntent().getStringArrayExtra("ARGS")[0];

		params = PingRequests.pingRegisterVerifyMsg(phone, judge);

		runHttpMine(params, new HttpCallBack(){
			@Override
			public void callBack(String response) {
				// If parsing fails, this start value stays, matching neither 1 nor 0, so it ends
				// in dismissDialogMineFinish with only the parse error shown.
				int result = -20120629;
				try {
					result = Integer.parseInt(response);
				} catch (Exception e) {
					showError(e);
					postString("数据解析失败!");
				}

				// Only 1 keeps the user on this screen. A 0 shows a failure message first, and
				// every other value closes via the finishing dismiss.
				if(result==1){
					postString("短信验证成功!");
					dismissDialogMine();
				}else {
					if(result==0){
						postString("短信验证失败!");
					}
					dismissDialogMineFinish();
				}
			}
		});

	}

	@Override
	protected void goNextActivity() {

		String email = et_email.getText().toString().trim();
		String company = et_company.getText().toString().trim();
		String position = et_position.getText().toString().trim();

		// Checks run in order and only the first failing field gets an error; nothing is sent
		// unless all pass.
		if(email.length() == 0){
			et_email.setError("邮箱不能为空!");
		}else if(!MActivity.isEmail(email)) {
			et_email.setError("非法邮箱!");
		}else if(company.length() == 0){
			et_company.setError("公司不能为空!");
		}else if(position.length() == 0){
			et_position.setError("职务不能为空!");
		}else {
			// params is a shared field and is overwritten again for the avatar upload inside the
			// worker thread.
			params = PingRequests.pingRegisterUser(
					email, 
					UserInfo.getPhone(), 
					UserInfo.getName(), 
					company, 
					position, 
					UserInfo.getPassword());

			showDialogDefault();

			new Thread(){
				@Override
				public void run() {
					String response;
					try {
						// Runs off the main thread, so all user feedback goes through postString.
						response = HttpTool.sendRequest(params, 2);
						//返回数据为"null"
						if(response.length() == 0 || 
								response.equalsIgnoreCase("null") ||
								response.equalsIgnoreCase("\"null\"")){
							postString("没有查找到任何相关的信息 !");
						}else {
							int result;
							try {
								result = Integer.parseInt(response);
							} catch (Exception e) {
								showError(e);
								postString("数据解析失败!");
								dismissDialogDefault();
								return;
							}

							// -1, -2 and 0 are error codes; any other integer is treated as the
							// uid, e.g. a reply of "5321" calls setUid(5321).
							switch (result) {
							case -1:
								postString("email已注册或格式有误!");
								break;
							case -2:
								postString("手机号码已注册或格式有误!");
								break;
							case 0:
								postString("注册失败!");
								break;
							default:
								// result = 成功注册的用户Id uid
								showLog("uid", result);
								UserInfo.setUid(result);

								// A failed avatar upload only shows a message; the account is
								// already registered, so the flow continues.
								try{
								//上传头像
								if(uploadImageFile != null){
									params = PingRequests.pingPersonalHeaderUpload(UserInfo.getUid(This));
									response = HttpToolMulti.sendRequest(params, uploadImageFile, "Filedata");
									
									if(!"1".equalsIgnoreCase(response)){
										postString("上传头像失败!");
									}
								}

								}catch(Exception e){
									postString("上传头像失败!");
								}
																
								// Closed here because this branch returns before the shared
								// dismiss at the end of run.
								dismissDialogDefault();

								UserInfo.setLogin(true);

								// Saves the uid, a registered flag and the credentials under
								// "setting"; commit writes synchronously before the next screen
								// starts.
								SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
								SharedPreferences.Editor settings_editor = settings.edit();
								settings_editor.putInt("uid", UserInfo.getUid(This));
								settings_editor.putBoolean("isRegister", true);
								settings_editor.putString("third_type", "");
								settings_editor.putString("username", UserInfo.getUsername());
								settings_editor.putString("password", UserInfo.getPassword());
								settings_editor.commit();

								postString("注册成功!");

								// 转到入口界面
								Intent intent = new Intent();
								intent.setClass(This, AppEntryActivity.class);
								intent.putExtra("INTOPRIMARY", true);
								// If AppEntryActivity is already in the task, the activities above
								// it, including this one, are cleared.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								return;
							}
						}
					} catch (_HttpException e) {
						showError(e);
						postString("网络连接失败!");
					} catch(Exception e) {
						showError(e);
						postString("未知错误!");
					}
					// Reached on every path that does not return, so the dialog also closes after
					// error codes and empty replies.
					dismissDialogDefault();
				}
			}.start();
		}
	}

	private void loadDialogUploadImg(){

		// The buttons are taken by child position, so the layout must keep the album, camera and
		// cancel order.
		final LinearLayout layout_linear_getimg = (LinearLayout) LayoutInflater.from(
				This).inflate(R.layout.dialog_getimg, null);

		final Dialog dialog_upload = new Dialog(this, R.style.dialog_remove_edge);
		dialog_upload.show();

		Window window = dialog_upload.getWindow();
		// Full width and aligned to the bottom, so the dialog sits at the bottom edge of the
		// screen.
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);

		dialog_upload.setContentView(layout_linear_getimg);

		Button btn_album = (Button) layout_linear_getimg.getChildAt(0);//相册
		Button btn_camera = (Button) layout_linear_getimg.getChildAt(1);//相机
		Button btn_cancel = (Button) layout_linear_getimg.getChildAt(2);//取消

		btn_camera.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});

		btn_album.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled pick leaves any earlier choice in place.
		if (resultCode == RESULT_OK) {
      		if (requestCode == 201200006) {
  	
  				// The album file is shown directly and later uploaded as is.
  				img_upload.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
  				uploadImageFile = tmpAlbumFile;
  				
      		} else if (requestCode == 201200007) {
  				// The compressed bitmap is only for the preview; the file uploaded is
  				// tmpCameraFile itself.
  				Bitmap bitmap = getCompressFile(tmpCameraFile, 20);
  				img_upload.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
  				uploadImageFile = tmpCameraFile;
      		}
		}
	}

}
