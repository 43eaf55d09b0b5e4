/*
 * Entry screen with three buttons, each wired through MActivity.listenerClick to open
 * LoginActivity, Register1Activity or LoginThirdActivity. When launched with the INTOPRIMARY extra
 * set to true, it starts PrimaryActivity for a result at once and finishes itself when that
 * activity returns.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.MActivity;

public class AppEntryActivity extends SectActivity
{

	Button btn_register, btn_sign,btn_sign_third;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean intoPrimary = getIntent().getBooleanExtra("INTOPRIMARY", false);
		if(intoPrimary){
			showLog("startActivityForResult(intent, -10);");
			Intent intent=new Intent(this,PrimaryActivity.class);
			startActivityForResult(intent, 20120807);
		}
		
		setContentView(R.layout.app_entry);
		// These fields are assigned in initialBtns, so those lookups must already have happened
		// when the focus listeners are attached here.
		ButtonFocusChangeListener.setViewFocusChanged(btn_sign);
		ButtonFocusChangeListener.setViewFocusChanged(btn_register);
		ButtonFocusChangeListener.setViewFocusChanged(btn_sign_third);
	}

	@Override
	public void initialListener()
	{
		// 注册登录事件
		MActivity.listenerClick(this, LoginActivity.class, btn_sign);
		MActivity.listenerClick(this, Register1Activity.class, btn_register);
		MActivity.listenerClick(this, LoginThirdActivity.class, btn_sign_third);
		
	}

	@Override
	public void initialBtns()
	{
		// 初始化看登录注册按钮
		btn_sign = (Button) findViewById(R.id.app_entry_sign);
		btn_register = (Button) findViewById(R.id.app_entry_register);
		btn_sign_third = (Button) findViewById(R.id.app_entry_sign_third);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		// 20120807 is the request code used in onCreate; any result code from PrimaryActivity,
		// cancel included, closes this screen.
		if(requestCode==20120807){
			showLog("onActivityResult(intent, -10);");
			finish();
		}
	}
}
