/*
 * Signs a user in through a QQ account and, when the server asks for it, collects the profile
 * fields still needed. Background threads and HTTP callbacks post results to responseHandler under
 * codes 1 to 4: 1 is the Tencent profile, 2 the server login reply, 3 the reply to saving the
 * form, and 4 the avatar upload reply. When login reports init 1, or the form save returns 1, the
 * QQ credentials are written to the "setting" and "setting_qq" preference files and
 * AppEntryActivity opens. The fields qq_uid, uid and uploadImageFile are shared between worker
 * threads and the handler, so responseHandler must exist before any worker sends to it.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.ralvifen.hibuzz.blog.qq.QQLoging;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.u.tool.HttpImageHelper;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import com.tencent.weibo.api.T_API;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class RegisterQQActivity extends SectActivity {

	// 由腾讯接口获取的用户信息
	String qq_name;
	/**
	 * An empty value, which optString gives when "head" is absent, means no avatar is downloaded
	 * after login.
	 */
	String profile_image_url;
	String qq_uid;
	
	// 上一页面传入的授权数据
	String token;
	String oauth_token_secret;
	String oauth_consumer_key;
	String oauth_consumer_secret;
	
	// 当前页面加载的的控件
	EditText et_name;  
	EditText et_phone;  
	EditText et_company; 
	EditText et_position;
	ImageView image_portrait;	
	
	/**
	 * Points at whichever image was last prepared: the downloaded QQ avatar, the album file or the
	 * camera file. imageUpload reads it from its own thread.
	 */
	File uploadImageFile = null;
	
	Editor editor;
	Editor editor_qq;
	
	View act_main;
	View act_found;
	
	/**
	 * Set from the server reply in message 2 and written to preferences only once the login or the
	 * profile save succeeds.
	 */
	int uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_4);
		
		// 获取已有几项数据 便于注册
		String[] args = this.getIntent().getStringArrayExtra("ARGS");
		
		// The caller must pass at least four strings in this fixed order; a missing ARGS extra or
		// a shorter array throws here.
		token = args[0];
		oauth_token_secret = args[1];
		oauth_consumer_key = args[2];
		oauth_consumer_secret = args[3];
		
		// "setting" receives the session flags along with the credentials, while "setting_qq"
		// receives only the five QQ credential keys.
		SharedPreferences setting = this.getSharedPreferences("setting", MODE_PRIVATE);
		editor = setting.edit();
		SharedPreferences setting_qq = this.getSharedPreferences("setting_qq", MODE_PRIVATE);
		editor_qq = setting_qq.edit();
		
		ButtonFocusChangeListener.setViewFocusChanged(findViewById(R.id.step));
	}
	

	// 点击事件 下一步按钮
	public void myClickHandler(View view) {
		switch (view.getId()) {
		case R.id.step:
			goNextActivity();
			break;
		default:
			break;
		}
	}

	// 初始化控件
	@Override
	public void initialBtns() {
		image_portrait = (ImageView) findViewById(R.id.register_4_img_upload);
		
		et_name = (EditText) findViewById(R.id.register_4_et_name);  
		et_phone = (EditText) findViewById(R.id.register_4_et_phone);  
		et_company = (EditText) findViewById(R.id.register_4_et_company); 
		et_position = (EditText) findViewById(R.id.register_4_et_position);
	}

	// 初始化监听   
	@Override
	public void initialListener() {
		image_portrait.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!MActivity.detectSDCardAvailability()) {
					RegisterQQActivity.this.showTextShort("sd卡读取错误, 无法上传头像!");
				} else {
					loadDialogUploadImg();
				}
			}
		});
	}

	// 获取腾讯用户信息
	@Override
	protected void handleLastActivity() {
		// The progress dialog stays up through the two chained requests and is closed in message
		// 2, or in message 1 when the profile cannot be read.
		this.showDialogDefault();
		new Thread() {
			public void run() {
				String response = null;
				T_API t_api = new T_API();
				try {
					// On an exception, response stays null and message 1 is still sent, so the
					// handler always gets a reply.
					response = t_api.getUserInfo(QQLoging.oauth, "json");
				} catch (Exception e) {
					RegisterQQActivity.this.showError(e);
				}
				showLog("response: " + response);
				RegisterQQActivity.this.responseHandler.sendMessage(RegisterQQActivity.this.responseHandler
						.obtainMessage(1, response));
			}
		}.start();
	}

	// 请求回来之后的处理
	@Override
	protected void handleResponse() {

		responseHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				if (msg.what == 1) {
					String response = (String) msg.obj;
					JSONObject qq_json = MjsonFormat.formatSimpleObject(response);
					if (qq_json != null && qq_json.optJSONObject("data") != null) {
						JSONObject json_data = qq_json.optJSONObject("data");
						// optString returns an empty string for a missing key, so trim never sees
						// null here.
						qq_name = json_data.optString("nick").trim();
						profile_image_url =  json_data.optString("head").trim();
						qq_uid =  json_data.optString("openid");
						String deviceId = getApp().getTm().getDeviceId();
						// A null device id is replaced by an empty string so the login request
						// never carries a null value.
						if (deviceId == null) {
							deviceId = "";
						}
						// Message 2 is chained from here, so the server login only starts after
						// the Tencent profile has supplied qq_uid and qq_name.
						params = PingRequests.pingLoginThird(qq_uid, qq_name, token, oauth_consumer_secret, deviceId,
								calculateIps(), "", "qq");
						runHttpPure(params, new HttpCallBack() {
							public void callBack(String response) {
								RegisterQQActivity.this.responseHandler.sendMessage(responseHandler.obtainMessage(2,
										response));
							}
						});

					} else {
						RegisterQQActivity.this.showText("腾讯信息加载失败,请重新登录 !");
						RegisterQQActivity.this.dismissDialogDefault();
						finish();
					}
				} else if (msg.what == 2) {
					RegisterQQActivity.this.dismissDialogDefault();
					String response = (String) msg.obj;
					jobject = MjsonFormat.formatSimpleObject(response);
					// err equal to 1 is the success case; any other value, or an unparsable reply,
					// shows a failure and closes the page.
					if (jobject != null && 1 == jobject.optInt("err")) {
						int init = jobject.optInt("init");
						uid = jobject.optInt("uid");
						UserInfo.setUid(uid);
						// init 1 skips the form and finishes login at once; any other value leaves
						// the form open and fetches the QQ avatar to prefill and upload.
						if (init == 1) {
							UserInfo.setLogin(true);
							// The same keys are written again in message 3, case 1; both blocks
							// must stay in step.
							editor.putInt("uid", uid);
							editor.putBoolean("isRegister", true);
							editor.putString("third_type", "third_QQ");
							editor.putString("third_access_token", token);
							editor.putString("third_TOKEN_SECRET", oauth_token_secret);
							editor.putString("third_CONSUMER_KEY", oauth_consumer_key);
							editor.putString("third_CONSUMER_SECRET", oauth_consumer_secret);
							editor.putString("third_uid", qq_uid);
						    editor.commit();
						    
						    editor_qq.putString("third_access_token", token);
							editor_qq.putString("third_TOKEN_SECRET", oauth_token_secret);
							editor_qq.putString("third_CONSUMER_KEY", oauth_consumer_key);
							editor_qq.putString("third_CONSUMER_SECRET", oauth_consumer_secret);
							editor_qq.putString("third_uid", qq_uid);
							editor_qq.commit();
							
							Intent intent = new Intent(This, AppEntryActivity.class);
							// CLEAR_TOP removes activities above an existing AppEntryActivity, so
							// this page is not left on the back stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("INTOPRIMARY", true);
							startActivity(intent);
						} else {
							if (profile_image_url.length() > 0) {
								handlerIconOneIcon(image_portrait, profile_image_url);
							}
						}
					} else {
						RegisterQQActivity.this.showText("登录失败 !");
						finish();
					}
				} 
				if (msg.what == 3) {
					String response = (String) msg.obj;
					int code = 1;
					try{
						// A reply that is not an integer shows an error and returns. Integers
						// other than 0, 1, -1 and -2 match no case, and nothing is shown.
						code = Integer.parseInt(response);
					} catch (Exception e) {
						RegisterQQActivity.this.getDialogShow("服务器返回数据错误 !", "确定", null);
						return;
					}
					switch (code) {
					case 0:
						RegisterQQActivity.this.getDialogShow("保存资料失败 !", "确定", null);
						break;
					case 1:
						RegisterQQActivity.this.showText("登录成功  !");
						UserInfo.setLogin(true);
						editor.putInt("uid", uid);
						editor.putBoolean("isRegister", true);
						editor.putString("third_type", "third_QQ");
						editor.putString("third_access_token", token);
						editor.putString("third_TOKEN_SECRET", oauth_token_secret);
						editor.putString("third_CONSUMER_KEY", oauth_consumer_key);
						editor.putString("third_CONSUMER_SECRET", oauth_consumer_secret);
						editor.putString("third_uid", qq_uid);
					    editor.commit();
					    
					    editor_qq.putString("third_access_token", token);
						editor_qq.putString("third_TOKEN_SECRET", oauth_token_secret);
						editor_qq.putString("third_CONSUMER_KEY", oauth_consumer_key);
						editor_qq.putString("third_CONSUMER_SECRET", oauth_consumer_secret);
						editor_qq.putString("third_uid", qq_uid);
						editor_qq.commit();
						
						Intent intent = new Intent(This, AppEntryActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("INTOPRIMARY", true);
						startActivity(intent);
						break;
					case -1:
						RegisterQQActivity.this.getDialogShow("email被占用 !", "确定", null);
						break;
					case -2:
						RegisterQQActivity.this.getDialogShow("手机被占用 !", "确定", null);
						break;
					}
				} else if (msg.what == 4) {
					String response = (String) msg.obj;
					// Only the exact reply "1", in any case, counts as success. A null response
					// from a failed upload gives the failure dialog.
					if ("1".equalsIgnoreCase(response)) {
						RegisterQQActivity.this.getDialogShow("上传头像成功 !", "确定", null);
					} else {
						RegisterQQActivity.this.getDialogShow("上传头像失败 !", "确定", null);
					}
				}
			}
			
		};
	}
	
	
	// 加载头像
	@Override
	protected void handlerIconOneIcon(final View image, final String url) {
		new Thread() {
			public void run() {
				// Runs on a worker thread because the download is a network call; a null bitmap
				// skips both the save and the display.
				Bitmap headBitmap = HttpImageHelper.getBitmap(url);
				if (headBitmap != null) {
					try {
						// The file is deleted and recreated when it already exists; otherwise the
						// stream creates it. If the directory is absent, the IOException is
						// reported and the avatar is still shown.
						uploadImageFile = new File("/sdcard/tmphizz/tmpalbum.jpg");
						if (uploadImageFile.exists()) {
							uploadImageFile.delete();
							uploadImageFile.createNewFile();
						}
						try (FileOutputStream fOut = new FileOutputStream(uploadImageFile)) {
							headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
						}
						// Started only after the stream has been flushed and closed, so the upload
						// reads the complete JPEG.
						imageUpload();
					} catch (IOException e) {
						RegisterQQActivity.this.showError(e);
					}
					final BitmapDrawable bitDrawable = new BitmapDrawable(This.getResources(), headBitmap);
					// The view change goes through httpHandler instead of being made from this
					// worker thread.
					httpHandler.post(new Runnable() {
						public void run() {
							image.setBackgroundDrawable(bitDrawable);
						}
					});
				}
			}
		}.start();
	}

	// 加载上传头像对话框
	private void loadDialogUploadImg() {
		// The three buttons are taken by child index, so the dialog_getimg layout must keep album,
		// camera and cancel in that order.
		final LinearLayout layout_linear_getimg = (LinearLayout) LayoutInflater.from(This).inflate(
				R.layout.dialog_getimg, null);
		final Dialog dialog_upload = new Dialog(this, R.style.dialog_remove_edge);
		dialog_upload.show();
		Window window = dialog_upload.getWindow();
		// A full-width window pinned to the bottom makes the dialog sit like a sheet under the
		// form.
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		dialog_upload.setContentView(layout_linear_getimg);

		Button btn_album = (Button) layout_linear_getimg.getChildAt(0);
		Button btn_camera = (Button) layout_linear_getimg.getChildAt(1);
		Button btn_cancel = (Button) layout_linear_getimg.getChildAt(2);

		btn_camera.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});
		btn_album.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});

	}

	// 上传头像
	private void imageUpload() {
		new Thread() {
			public void run() {
				String response = null;
				try {
					// The uid comes from UserInfo, which message 2 sets before any avatar is
					// downloaded, so the upload goes to the account the server returned.
					Map<String, String> params = PingRequests.pingPersonalHeaderUpload(UserInfo.getUid(This));
					response = HttpToolMulti.sendRequest(params, uploadImageFile, "Filedata");
				} catch (Exception e) {
					RegisterQQActivity.this.showError(e);
				}
				// Always sends message 4, even after an exception, so every upload ends with a
				// success or failure dialog.
				responseHandler.sendMessage(responseHandler.obtainMessage(4, response));
			}
		}.start();

	}
	
	// 选择照片返回页面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker gives no RESULT_OK and leaves the current image and uploadImageFile
		// unchanged.
		if (resultCode == RESULT_OK) {
			// 相册
			if (requestCode == 201200006) {
				image_portrait.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
				uploadImageFile = tmpAlbumFile;
				imageUpload();
			// 拍照
			} else if (requestCode == 201200007) {
				// Only the preview uses the compressed bitmap; the file uploaded is tmpCameraFile
				// itself.
				Bitmap bitmap = getCompressFile(tmpCameraFile, 20);
				image_portrait.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				uploadImageFile = tmpCameraFile;
				imageUpload();
			}
		}
	}

	// 上传私密信息 入注册 
	@Override
	protected void goNextActivity() {
		
		// 校验手机号码 进行名字不都不为空 以及入职公司和职位不都不为空
		String name = et_name.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();
		String company = et_company.getText().toString().trim();
		String position = et_position.getText().toString().trim();

		// Checks run in order and only the first failing field gets an error, so nothing is sent
		// until every check passes.
		if (name.length() == 0) {
			et_name.setError("名字不能为空!");
		} else if (phone.length() == 0) {
			et_phone.setError("手机号不能为空!");
		} else if (phone.length() != 11) {
			et_phone.setError("请输入11位手机号!");
		} else {
			// The first two digits are read as a number, and only 12 to 19 pass. For example
			// "13812345678" gives 13 and passes, "11012345678" gives 11 and fails, and a value not
			// starting with two digits gives 0 and fails. Characters after the first two are not
			// checked.
			int phone_flag = phone.matches("\\d{2}.*") ? Integer.parseInt(phone.substring(0, 2)) : 0;
			if (phone_flag <= 11 || phone_flag >= 20) {
				et_phone.setError("非法手机号!");
			} else if (company.length() == 0) {
				et_company.setError("公司不能为空!");
			} else if (position.length() == 0) {
				et_position.setError("职务不能为空!");
			} else {
				UserInfo.setName(name);
				UserInfo.setPhone(phone);
				// Email is sent as null; the reply comes back as message 3, where 1 completes
				// login and 0, -1 and -2 show their dialogs.
				params = PingRequests.pingPersonalInfoSet(UserInfo.getUid(This), name, company, position, null, phone, "1");
				runHttpDefault(params, new HttpCallBack() {
					public void callBack(String response) {
						RegisterQQActivity.this.responseHandler.sendMessage(responseHandler.obtainMessage(3, response));
					}
				});
			}
		}
	}

}
