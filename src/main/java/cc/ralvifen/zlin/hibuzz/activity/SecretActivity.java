/*
 * Shows the privacy text. setContentView binds the web view and the sure button, whose click
 * closes the screen. On the first start, handleLastActivity requests the page through pingSecret
 * and sends the body as message 1. The handler built in handleResponse then discards the progress
 * and loads that body into the web view.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

/**
 * 隐私协议: renders the HTML fetched from the server in a WebView, as AboutActivity does. The
 * sure button returns to the registration step.
 */
public class SecretActivity extends SectActivity
{
	public WebView wv = null;
	private Button btn_sure;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret);
	}

	@Override
	public void initialBtns()
	{
		wv = (WebView) findViewById(R.id.web);
		btn_sure = (Button) findViewById(R.id.secret_btn_sure);
		ButtonFocusChangeListener.setViewFocusChanged(btn_sure);
	}

	@Override
	public void initialListener()
	{
		btn_sure.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void handleLastActivity()
	{
		// params is the inherited request field. The callback may arrive before handleResponse has
		// run; SectActivity's forwarding handler then passes the message on.
		params = PingRequests.pingSecret();
		runHttpProgress(params, new HttpCallBack()
		{
			@Override
			public void callBack(String response)
			{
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
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					discardProgress();
					try
					{
						// The body is loaded as data, not fetched by address; if loading throws, a
						// notice is shown instead of the page.
						wv.loadDataWithBaseURL(null, (String) msg.obj, "text/html",
								"utf-8", null);
					} catch (Exception e)
					{
						getDialogShowProgress("网页格式不兼容,无法加载网页 !");
					}
				}
			}
		};
	}
}
