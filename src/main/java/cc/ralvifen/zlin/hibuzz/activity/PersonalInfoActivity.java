/*
 * Shows and edits the signed-in user's profile and uploads a new portrait. Loading, saving and
 * uploading each end by posting a string result to responseHandler with its own what code (1 for
 * load, 2 for save, 3 for upload), so every view update runs in one handleMessage. handleResponse
 * must have created that handler before any HTTP callback or the upload thread posts to it. A
 * portrait tap checks the SD card, opens a bottom dialog offering album or camera, and the picked
 * file comes back through onActivityResult, which previews it and hands it to imageUpload.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.io.File;
import java.util.Map;

public class PersonalInfoActivity extends SectActivity{
	
	ImageView image_portrait;
	EditText tv_name,tv_position,tv_company,tv_phone,tv_email;
	CheckBox cb_isopen;
	Button  btn_save;
	
	/**
	 * Set in onActivityResult just before imageUpload reads it on the worker thread; stays null
	 * until an image has been picked.
	 */
	File uploadImageFile = null;
	
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info,-123456781);
	}
    
    public void myClickHandler(final View target) {
 	}
    
	@Override
	protected void initHeader(View header1, View header2, View headerCustomer,final LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow1);
		((Button)(header2.findViewById(R.id.header2_title))).setText("我的资料");
	}
    
    
	@Override
	public void initialBtns() {
		    image_portrait = (ImageView) findViewById(R.id.persional_info_img_album_content);
		    tv_name = (EditText) findViewById(R.id.persional_info_tv_name);
		    tv_position = (EditText) findViewById(R.id.persional_info_tv_position);
		    tv_company = (EditText) findViewById(R.id.persional_info_tv_company);
		    tv_phone = (EditText) findViewById(R.id.persional_info_tv_phone);
		    tv_email = (EditText) findViewById(R.id.persional_info_tv_email);
		    
		    cb_isopen = (CheckBox) findViewById(R.id.persional_info_cb_isopen);

		    btn_save = (Button) findViewById(R.id.persional_info_btn_save);
		
	}
	
	
	@Override
	public void initialListener() {
		  btn_save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goNextActivity();
				}
			});

		   image_portrait.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				boolean isHasSDCard = MActivity.detectSDCardAvailability();
				if(!isHasSDCard){
					showTextShort("sd卡读取错误, 无法添加头像!");
				}else{
					loadDialogUploadImg();
				}
			}
		});

	}
	
	@Override
	protected void handleLastActivity() {
		// Requests the profile for the stored uid; the raw reply is forwarded as message 1 instead
		// of touching views inside the callback.
		params = PingRequests.pingPersonalInfo(UserInfo.getUid(This));
		runHttpProgress(params, new HttpCallBack() {				
			@Override
			public void callBack(String result) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1,result)); 
			}
		});
		
	}
	
	@Override
	protected void handleResponse() {
		responseHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {		
				// Message 1 fills the form from the JSON profile returned by handleLastActivity.
				if(msg.what==1){
					jobject = MjsonFormat.formatSimpleObject((String)msg.obj);
					// A reply that cannot be parsed into an object leaves the form as it was and
					// shows a message through getDialogShowProgress instead of dismissing
					// progress.
					if(jobject==null){
						getDialogShowProgress("解析数据失败!");
					}else{
						discardProgress();
						String uname 	 = jobject.optString("uname");
						String company   = jobject.optString("company");
						String position  = jobject.optString("position");
						String email	 = jobject.optString("email");
						String mobile    = jobject.optString("mobile");
						String face	     = jobject.optString("face");
						// optInt gives 0 when is_public is absent or not a number, which ends up
						// ticking the checkbox below.
						int is_public    = jobject.optInt("is_public");
            	
						handlerIconOneIcon(image_portrait,face);
						
						tv_name.setText(uname);
						tv_company.setText(company);
						tv_position.setText(position);
						tv_email.setText(email);
						tv_phone.setText(mobile);
						
						// The checkbox is the inverse of is_public: 1 leaves it unchecked and any
						// other value checks it; goNextActivity keeps this mapping when saving.
						if(is_public==1){
							cb_isopen.setChecked(false);
						}else{
							cb_isopen.setChecked(true);
						}
				}
				}else if(msg.what==2){
					String result = (String)msg.obj;
					int flag ;
					// Any reply that is not an integer, including null, shows a server-data error
					// and stops; integers other than -2 to 1 match no case and show nothing.
					try{
						flag = Integer.parseInt(result);
					}catch(Exception e){
						getDialogShow("服务器返回数据错误 !","确定",null);
						return;
					}
					switch(flag){			
					case -2:
						getDialogShow("手机被占用 !","确定",null);
						break;
					case -1:
						getDialogShow("email被占用 !","确定",null);
						break;
					case 0:
						getDialogShow("保存资料失败 !","确定",null);
						break;
					case 1:
						getDialogShow("保存资料成功 !","确定",null);
						break;
					}
					
				}else if(msg.what==3){
					dismissDialogDefault();
					String result = (String)msg.obj;
					// A failed upload thread posts null, which compares false here and is reported
					// as failure; the dialog opened by imageUpload is dismissed in both cases.
					if("1".equalsIgnoreCase(result)){
						getDialogShow("上传头像成功 !","确定",null);
					}else{
						getDialogShow("上传头像失败 !","确定",null);
					}
				}
			}
		};
		
	}
	
	
	@Override
	protected void goNextActivity() {
		  String uname 	 = tv_name.getText().toString().trim();
          String company = tv_company.getText().toString().trim();
          String position = tv_position.getText().toString().trim();
          String email = tv_email.getText().toString().trim();
          String mobile = tv_phone.getText().toString().trim(); 
          
          // Fields are checked in a fixed order (phone, email, name, company, position) and only
          // the first failing one gets an error; no request is sent unless all pass.
          if(mobile.length()==0){
        	  tv_phone.setError("手机号不能为空!");
          }else if(mobile.length()!=11){
        	  tv_phone.setError("请输入11位手机号!");
          }else{ 
        	  // The first two characters must be digits forming a number from 12 to 19:
        	  // "13800138000" gives 13 and passes, "10..." gives 10 and fails, and "1a..." fails
        	  // the regex, becomes 0 and fails.
        	  int header = mobile.matches("\\d{2}.*") ? Integer.parseInt(mobile.substring(0, 2)) : 0;
        	  if(header>11&&header<20){
        		  if(email.length()==0){
        			  tv_email.setError("邮箱不能为空!");
        		  }else if(!MActivity.isEmail(email)){
        			  tv_email.setError("非法邮箱!");
        		  }else if(uname.length()==0){
        			  tv_name.setError("名字不能为空!");
        		  }else if(company.length()==0){
        			  tv_company.setError("公司不能为空!");
        		  }else if(position.length()==0){
        			  tv_position.setError("职务不能为空!");
        		  }else{
        			 // Same inverted mapping as on load: a checked box sends "0", an unchecked one
        			 // "1".
        			 String isPub;
        			 if(cb_isopen.isChecked()){
        				 isPub = "0";
        			 }else{
        				 isPub = "1";
        			 }
        			 // The save reply is forwarded as message 2, whose code selects the dialog
        			 // shown.
        			 params = PingRequests.pingPersonalInfoSet(UserInfo.getUid(This), uname, company, position, email, mobile, isPub);
        			 runHttpDefault(params, new HttpCallBack() {				
      					@Override
      					public void callBack(String result) {
      						responseHandler.sendMessage(responseHandler.obtainMessage(2,result)); 
      					}
      				});
        		 }
              }else{
              	tv_phone.setError("非法手机号!");
              }
   
          }
    }
	
	private void loadDialogUploadImg() {
		final View layout_linear_getimg = LayoutInflater.from(This)
				.inflate(R.layout.dialog_getimg, null);
		final Dialog dialog_upload = new Dialog(this,
				R.style.dialog_remove_edge);
		dialog_upload.show();

		// The window is stretched to full width and wrapped height and pinned to the bottom after
		// show(), so the dialog appears as a bottom sheet.
		final Window win = dialog_upload.getWindow();
		
		win.setLayout(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		win.setGravity(Gravity.BOTTOM);

		dialog_upload.setContentView(layout_linear_getimg);

		// The three buttons are taken by child position in the inflated root (album, camera,
		// cancel), so the root must be a LinearLayout and reordering its children changes which
		// action each button runs.
		Button btn_album = (Button) ((LinearLayout) layout_linear_getimg)
				.getChildAt(0);
		Button btn_camera = (Button)((LinearLayout) layout_linear_getimg)
				.getChildAt(1);
		Button btn_cancel = (Button)((LinearLayout) layout_linear_getimg)
				.getChildAt(2);

		// Each choice dismisses the dialog first; the chosen editor later returns its file through
		// onActivityResult.
		btn_camera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});

		btn_album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});

	}
	
    private void imageUpload(){	
		showDialogDefault();
		// The multipart request runs on a plain thread; an exception goes to showError and leaves
		// result null, but message 3 is still sent so the progress dialog never stays open.
		new Thread(){
			@Override
			public void run() {
				String  result = null;
				try{
					Map<String, String> params = PingRequests.pingPersonalHeaderUpload(UserInfo.getUid(This));
					result = HttpToolMulti.sendRequest(params, uploadImageFile, "Filedata");
				}catch(Exception e){
					showError(e);
				}
				responseHandler.sendMessage(responseHandler.obtainMessage(3,result));
			}
		}.start();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// A cancelled or failed pick changes nothing and starts no upload.
		if (resultCode == Activity.RESULT_OK) {
           // picture picked from the album
           if(requestCode==201200006){
				// The album file is previewed straight from its path and uploaded unchanged.
				image_portrait.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
     		    uploadImageFile =   tmpAlbumFile;

     		    imageUpload();

			}else if (requestCode == 201200007) {
				// picture taken with the camera
				Bitmap bitmap = getCompressFile(tmpCameraFile,20);			
				BitmapDrawable drawable = new BitmapDrawable(getResources(),bitmap);
				image_portrait.setBackgroundDrawable(drawable);

				uploadImageFile =  tmpCameraFile;

	     		imageUpload();
				
			}

		}
	}

}
