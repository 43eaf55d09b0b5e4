/*
 * Offers sign-in through two other services. The two buttons are passed to MActivity.listenerClick
 * together with BlogSNActivity and BlogQQActivity, and the back view closes the screen.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.MActivity;

public class LoginThirdActivity extends SectActivity {

	Button btn_login_third_sina, btn_login_third_qq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_third);
		// The buttons are used right after setContentView, so initialBtns must already have bound
		// them.
		ButtonFocusChangeListener.setViewFocusChanged(btn_login_third_sina);
		ButtonFocusChangeListener.setViewFocusChanged(btn_login_third_qq);
	}

	public void myClickHandler(View v) {
	}

	@Override
	public void initialBtns() {
		btn_login_third_sina = (Button) findViewById(R.id.login_third_btn_sina);
		btn_login_third_qq = (Button) findViewById(R.id.login_third_btn_qq); 
	}

	@Override
	public void initialListener() {
		MActivity.listenerClick(this, BlogSNActivity.class, btn_login_third_sina);
		MActivity.listenerClick(this, BlogQQActivity.class, btn_login_third_qq);
		finish(findViewById(R.id.back));
		

	}

}
