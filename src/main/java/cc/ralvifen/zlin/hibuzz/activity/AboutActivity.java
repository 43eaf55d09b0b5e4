/*
 * Fetches an about page from the server and shows it as HTML in a WebView. handleLastActivity
 * sends the PingRequests.pingAbout request and posts the response string to responseHandler.
 * handleResponse builds that handler, which loads the HTML and clears the progress indicator.
 * initialListener configures the wv and ws that initialBtns looks up, so initialBtns must run
 * first. The back key steps through WebView history before leaving the screen.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

public class AboutActivity extends SectActivity
{
	public WebView wv = null;
	private WebSettings ws = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about, -123456781);
	}

	@Override
	public void initialBtns()
	{
		wv = (WebView) findViewById(R.id.web);
		ws = wv.getSettings();
	}

	@Override
	public void initialListener()
	{
		WebViewClient wvc = new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				discardProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith("tel:"))
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				return true;
			}
		};
		wv.setWebViewClient(wvc);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		ws.setAllowFileAccess(false);
	}

	@Override
	protected void handleLastActivity()
	{
		params = PingRequests.pingAbout();
		runHttpProgress(params, new HttpCallBack()
		{
			@Override
			public void callBack(String response)
			{
				// Posting message 1 moves the response onto the thread that owns responseHandler,
				// so handleResponse must have created the handler before this callback fires.
				responseHandler.sendMessage(responseHandler.obtainMessage(1,
						response));
			}
		});
	}

	@Override
	protected void handleResponse()
	{
		responseHandler = new Handler()
		{
			// Overriding dispatchMessage rather than handleMessage means every message reaching
			// this handler is taken as page HTML, whatever its what code.
			@Override
			public void dispatchMessage(Message msg)
			{
				discardProgress();
				String response = (String) msg.obj;
				try
				{
					// With a null base URL the string is loaded as inline HTML; if loading throws,
					// an error dialog is shown instead.
					wv.loadDataWithBaseURL(null, response, "text/html",
							"utf-8", null);
				} catch (Exception e)
				{
					getDialogShowProgress("\u7F51\u9875\u683C\u5F0F\u4E0D\u517C\u5BB9,\u65E0\u6CD5\u52A0\u8F7D\u7F51\u9875 !");
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack())
		{
			showLog("event");
			wv.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		// Any key other than back with history finishes the activity, and returning false leaves
		// the event to default handling.
		finish(); // 结束当前页面
		return false;
	}

	@Override
	protected void initHeader(View header1, View header2, View headerCustomer,
			LinearLayout sect_header)
	{
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow1);
		((Button) findViewById(R.id.header2_title)).setText("\u5173\u4E8EHIBUZZ");
	}
}
