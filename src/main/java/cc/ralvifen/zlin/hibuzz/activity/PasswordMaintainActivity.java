/*
 * Lets the user change their password in two checked stages. Focus leaving the old-password field
 * triggers a request (response code 1) whose result decides cb_old. Text watchers on both
 * new-password fields keep cb_new in step with whether they match. Save sends the change only when
 * both boxes are checked (response code 2). On success the activity clears the stored login state,
 * stops the push service and returns to the entry screen. The handler created in handleResponse
 * runs both steps on the UI thread.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.service.PushNoteService;
import cc.ralvifen.zlin.hibuzz.util.MD5Util;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

public class PasswordMaintainActivity extends SectActivity {
	EditText et_pd_old, et_pd_new, et_pd_dnew;
	CheckBox cb_old, cb_new;
	Button btn_save, btn_cancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.password_maintain, -123456781);
	}

	/**
	 * Intentionally empty.
	 */
	public void myClickHandler(View target) {
	}

	@Override
	public void initialBtns() {
		this.et_pd_old = (EditText) this.findViewById(R.id.password_et_pw_old);
		this.et_pd_new = (EditText) this.findViewById(R.id.password_et_pw_new);
		this.et_pd_dnew = (EditText) this.findViewById(R.id.password_et_pw_dnew);
		this.cb_old = (CheckBox)this.findViewById(R.id.password_cb_pw_old);
		this.cb_new = (CheckBox)this.findViewById(R.id.password_cb_pw_new);
		this.btn_save = (Button) this.findViewById(R.id.password_btn_save);
		this.btn_cancel = (Button) this.findViewById(R.id.password_btn_cancel);
	}

	@Override
	public void initialListener() {
		et_pd_old.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					// The old password is checked against the server only when it has at least 6
					// characters; shorter input gets an error without any request.
					if (et_pd_old.getText().toString().length()>=6) {
						params = PingRequests.pingPersonalGetPassword(
								UserInfo.getUid(This));
						runHttpPure(params, new HttpCallBack() {
							@Override
							public void callBack(String str) {
								// Only forwards the raw response; the comparison happens on the
								// handler as message 1.
								responseHandler.sendMessage(responseHandler.obtainMessage(1, str));
							}
						});	
					}
					else {
						et_pd_old.setError("至少6位密码 !");
					}
				}
			}
		});
		
		this.et_pd_new.addTextChangedListener(new TextWatcher() {
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  

            	// cb_new is checked only when both fields hold at least 6 characters and are
            	// identical; "abcdef" and "abcdeg" leave it unchecked.
            	if ( et_pd_new.getText().toString().length()>=6 &&  et_pd_dnew.getText().toString().length()>=6 ) {
            		if ( et_pd_new.getText().toString().equals(et_pd_dnew.getText().toString()) ) {
            			cb_new.setChecked(true);
            		}
            		else {
            			cb_new.setChecked(false);
            		}
            	}
            	else {
            		// Unchecks only if it is currently checked, which avoids firing a redundant
            		// change.
            		if (cb_new.isChecked()) {
            			cb_new.setChecked(false);
					}
            	}  
            }  
              
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {         
            }  
            @Override  
            public void afterTextChanged(Editable s) {
            }
        });  
		
		// Mirrors the watcher above so edits in either field re-evaluate the match.
		this.et_pd_dnew.addTextChangedListener(new TextWatcher() {
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  

            	if ( et_pd_new.getText().toString().length()>=6 &&  et_pd_dnew.getText().toString().length()>=6 ) {
            		if ( et_pd_new.getText().toString().equals(et_pd_dnew.getText().toString()) ) {
            			cb_new.setChecked(true);
            		}
            		else {
            			cb_new.setChecked(false);
            		}
            	}
            	else {
            		if (cb_new.isChecked()) {
            			cb_new.setChecked(false);
					}
            	}  
            }  
              
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {         
            }  
            @Override  
            public void afterTextChanged(Editable s) {
            }
        });
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save does nothing at all until the old password has been verified through
				// message 1.
				if (cb_old.isChecked()) {
					if ( !cb_new.isChecked() ) {
						// Picks which field gets the error: a short new password first, otherwise
						// the two entries are treated as mismatched.
						if ( et_pd_new.getText().toString().length()<6 ) {
							et_pd_new.setError("请输入至少6位密码 ");
						}
						else {
							et_pd_dnew.setError("两次密码不一致 ");
						}
					}
					
					else {
						// The confirmation field is sent as the new password; at this point cb_new
						// guarantees it equals et_pd_new.
						params = PingRequests.pingPersonalSetPassword(UserInfo.getUid(This), et_pd_old.getText().toString(), et_pd_dnew.getText().toString());
						runHttpDefault(params, new HttpCallBack() {
							@Override
							public void callBack(String str) {
								responseHandler.sendMessage(responseHandler.obtainMessage(2, str));
							}
						});
					}
				}
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initHeader(View header1, View header2,View headerCustomer,  LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow1);
		
		((Button)this.findViewById(R.id.header2_title)).setText("修改密码");
	}
	
	@Override
	protected void handleLastActivity() {
		discardProgress();
	}

	@Override
	protected void handleResponse() {
		// Runs on the thread that owns the Handler, so the view updates here are made on the UI
		// thread.
		responseHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (msg.what == 1) {
					String response = (String) msg.obj;
					// A null response is shown as a verification failure rather than a mismatch.
					if (response == null) {
						cb_old.setChecked(false);
						et_pd_old.setError("当前密码验证失败");
					}
					else {
						// The entered text is hashed twice with MD5 and compared
						// case-insensitively with the returned string.
						String pwMd5 = MD5Util.getMD5String(MD5Util.getMD5String(et_pd_old.getText().toString()));
						if ( pwMd5.equalsIgnoreCase(response) ) {
							cb_old.setChecked(true);
						}
						else {
							cb_old.setChecked(false);
							et_pd_old.setError("当前密码不正确 !");
						}
					}
				}
				if (msg.what == 2) {
					String response = (String) msg.obj;
					// Only the exact string "1" counts as success; anything else, including null,
					// shows the failure dialog.
					if ("1".equals(response)) {
						showTextShort("修改密码成功  !");
						// Clears "isRegister" so the entry screen does not treat the user as still
						// signed in after the change.
						SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
						SharedPreferences.Editor editor = setting.edit();
						editor.putBoolean("isRegister", false);
						editor.commit();
						Intent intent = new Intent(This,
								AppEntryActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
						// Stops the push service and marks the user logged out, so the new
						// password has to be used to sign in again.
						Intent service = new Intent(This, PushNoteService.class);
						stopService(service);
						
						UserInfo.setStartService(false);
						UserInfo.setLogin(false);
					}
					else {
						getDialogShow("修改密码失败 !", "确定", null);
					}
				}
			}
		};
	}
}
