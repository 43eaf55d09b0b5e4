/*
 * Shows the blog layout and starts a QQLoging login tied to this activity as soon as it is
 * created. The back button is handed to the base class's finish(View). Both request hooks are
 * empty, so this screen sends no request of its own and builds no response handler.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cc.ralvifen.hibuzz.blog.qq.QQLoging;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;

public class BlogQQActivity extends SectActivity
{
	Button btn_back;
	public WebView web_blog;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog);
		QQLoging qqLogin=new QQLoging(this);
        qqLogin.login();
	}

	@Override
	public void initialBtns()
	{
		btn_back = (Button) findViewById(R.id.blog_back);
		web_blog=(WebView) findViewById(R.id.web);
		
		web_blog.requestFocus(View.FOCUS_DOWN);	//取得Web页面的焦点
	}

	@Override
	public void initialListener()
	{
		finish(btn_back);
	}

	@Override
	protected void handleLastActivity()
	{
		
	}

	@Override
	protected void handleResponse()
	{
		
	}

}
