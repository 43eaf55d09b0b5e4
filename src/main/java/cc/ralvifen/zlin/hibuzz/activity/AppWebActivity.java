/*
 * Shows either a URL or an HTML string passed in the launching Intent. The caller puts TYPE_URL or
 * TYPE_DATA under REQUEST_TYPE and the content under SOURCE. onCreate copies the content into url
 * or data and runs the matching Runnable, which loads it into the WebView that initialBtns found.
 * Links tapped inside the page open outside it, and the back key steps through WebView history
 * before closing.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;

public class AppWebActivity extends SectActivity
{
	public static final String SOURCE = "source";
	public static final String REQUEST_TYPE = "request_type";
	public static final String TITLE = "title";
	public static final int TYPE_URL = 0x01;
	public static final int TYPE_DATA = 0x02;
	String url = "";
	String data = "";

	public WebView wv = null;
	private WebSettings ws = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web, -123456781);
		Intent intent = getIntent();
		// A missing REQUEST_TYPE gives 100, which matches neither type, so nothing is loaded and
		// the WebView stays empty.
		int type = intent.getIntExtra(REQUEST_TYPE, 100);
		if (type == TYPE_URL)
		{
			url = intent.getStringExtra(SOURCE);
			// Called from onCreate on the main thread, runOnUiThread runs the Runnable
			// immediately, so wv must already be assigned at this point.
			runOnUiThread(new MyThreadByUrl());
		} else if (type == TYPE_DATA)
		{
			data = intent.getStringExtra(SOURCE);
			runOnUiThread(new MyThreadByData());
		}

	}

	class MyThreadByUrl implements Runnable
	{
		@Override
		public void run()
		{
			wv.loadUrl(url);
		}
	}

	class MyThreadByData implements Runnable
	{
		@Override
		public void run()
		{
			wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		}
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
				} else
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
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
	protected void handleResponse()
	{
		// This screen builds no responseHandler; the hook only clears the progress indicator.
		discardProgress();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		showLog("event");

		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack())
		{
			showLog("event");
			wv.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		finish(); // 结束当前页面
		return false;
	}

	@Override
	protected void initHeader(View header1, View header2, View headerCustomer,
			LinearLayout sect_header)
	{
		super.initHeader(header1, header2, headerCustomer, sect_header);
		((Button) findViewById(R.id.header2_title)).setText("\u8be6\u7ec6\u65e5\u7a0b");
	}
}
