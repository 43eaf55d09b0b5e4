/*
 * Base activity that runs HTTP requests on background threads and reports the result through
 * toasts, dialogs or callbacks. Each runHttp variant strips the METHOD key from the params to
 * choose the request type, sends it with HttpTool.sendRequest on a new Thread, and treats an
 * empty, null or "\"null\"" body as no data. Any other body goes to the HttpCallBack, on that
 * background thread. UI work from those threads goes through httpHandler, which init() creates, so
 * init must run before any request. A Retry button leads to redoGetDialogShow, which shows the
 * header spinner again and calls handleLastActivity so a subclass can repeat the request.
 */
package cc.ralvifen.zlin.hibuzz.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.service.ServerTimeService;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.util.AppAplication;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.AlertDialogCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.util.Map;

public abstract class BeanActivity extends RootActivity{
	/**
	 * Looked up from R.id.header_progress on first use by the dialog helpers; stays null if the
	 * layout has no such view.
	 */
	View header_progressBar;
	protected Map<String, String> params;
	
	/**
	 * Runs the request on the calling thread. The reply is read as seconds and stored in
	 * milliseconds, so "1500" becomes 1500000. Any failure, including a non-numeric reply, is only
	 * logged, and the service is not started.
	 */
	public void updateSystemTime(){
		try
		{
			String serverTime = HttpTool.sendRequest(PingRequests.pingServerTime(),2);
			UserInfo.setServerTime(Long.parseLong(serverTime) * 1000);
			Intent serIntent = new Intent(this, ServerTimeService.class) ;   
			startService(serIntent) ;
		}
		catch(Exception e)
		{
			this.showError(e) ;
		}
	}
	
	protected AppAplication getApp() {
		return ((AppAplication)this.getApplication());
	};
	

	@Override
	protected void init() {
		// Created in onStart on the main thread, so every Runnable posted to it runs on the UI
		// thread.
		this.httpHandler = new Handler();
	}

	/**
	 * 进入下一个界面前的处理
	 */
	protected void goNextActivity() {
	}

	/**
	 * 重试时调用，由子类实现
	 */
	protected void handleLastActivity(){}

	protected void handleResponse() {
	}
	
	/**
	 * 显示MineDialog，请求结束后关闭当前界面
	 * @param params 异步请求参数
	 * @param httpCallback 回调函数
	 */
	public void runHttpMine(final Map<String,String> params,final HttpCallBack httpCallback){
		// The dialog is created and shown on the calling thread, so this must be called from the
		// UI thread.
		this.showDialogMine();
		new Thread(){
			public void run() {
				try {
					int method = cutInsertMethod(params);
					String json = HttpTool.sendRequest(params,method);
					// The empty, "null" and quoted "null" bodies are all treated as no data.
					if(json.length() == 0 || json.equalsIgnoreCase("null")|| json.equalsIgnoreCase("\"null\"")){
						postString("没有查找到任何相关的信息 !");
					}else{
						// On success the method returns without closing the dialog or finishing
						// the activity; the callback runs on the worker thread and owns what
						// happens next.
						httpCallback.callBack(json);
						return ;
					}
				} catch (_HttpException e) {
					// 没有网络
					showError(e);
					postString("网络连接失败!");
				} catch (Exception e) {
					showError(e);
					postString("未知错误!");
				}
				// Every failure path ends here: an empty body, a network error or any other
				// exception. It closes the dialog and finishes the activity.
				dismissDialogMineFinish();
			};
		}.start();
	}
	
	/**
	 * 单DEFAULT对话框
	 * @param params
	 * @param httpCallback
	 */
	public void runHttpDefault(final Map<String,String> params,final HttpCallBack httpCallback){
		this.showDialogDefault();
		new Thread(){
			public void run() {
				try {
					int method = cutInsertMethod(params);
					String json = HttpTool.sendRequest(params,method);
					if(json.length() == 0 || json.equalsIgnoreCase("null")|| json.equalsIgnoreCase("\"null\"")){
						postString("没有查找到任何相关的信息 !");
					}else{
						// Unlike runHttpMine, the dialog is closed before the callback runs.
						dismissDialogDefault();
						httpCallback.callBack(json);
						return ;
					}
				} catch (_HttpException e) {
					// 没有网络
					showError(e);
					postString("网络连接失败!");
				} catch (Exception e) {
					showError(e);
					postString("未知错误!");
				}
				dismissDialogDefault();
			};
		}.start();
	}
	
	/**
	 * 显示默认Dialog，失败时回调null
	 */
	public void runHttpPureDialog(final Map<String,String> params,final HttpCallBack httpCallback){
		this.showDialogDefault();
		new Thread(){
			public void run() {
				try {
					int method = cutInsertMethod(params);
					String json = HttpTool.sendRequest(params,method);
					// An empty body falls through silently, with no toast, to the null callback
					// below.
					if(json.length() == 0 || json.equalsIgnoreCase("null")|| json.equalsIgnoreCase("\"null\"")){
					}else{
						dismissDialogDefault();
						httpCallback.callBack(json);
						return ;
					}
				} catch (_HttpException e) {
					// 没有网络
					showError(e);
				} catch (Exception e) {
					showError(e);
				}
				dismissDialogDefault();
				// The callback gets null for an empty body or any exception, so it must handle
				// null. It runs on the worker thread.
				httpCallback.callBack(null);
			};
		}.start();
	}
	
	/**
	 * 不显示DIALOG，失败时回调null
	 * @param params
	 * @param httpCallback
	 */
	public void runHttpPure(final Map<String,String> params,final HttpCallBack httpCallback){
		// No dialog is shown, but the null-on-failure rule is the same as in runHttpPureDialog.
		new Thread(){
			public void run() {
				try {
					int method = cutInsertMethod(params);
					String json = HttpTool.sendRequest(params,method);
					if(json.length() == 0 || json.equalsIgnoreCase("null")|| json.equalsIgnoreCase("\"null\"")){
					}else{
						httpCallback.callBack(json);
						return ;
					}
				} catch (_HttpException e) {
					// 没有网络
					showError(e);
				} catch (Exception e) {
					showError(e);
				}
				httpCallback.callBack(null);
			};
		}.start();
	}
	
	/**
	 * 使用标题栏的加载圈，失败时弹出提示对话框
	 * @param params
	 * @param httpCallback
	 */
	public void runHttpProgress(final Map<String,String> params,final HttpCallBack httpCallback){
		// Nothing is shown here; the error helpers hide the header spinner when a failure dialog
		// appears.
		new Thread() {
			public void run() {
				try {
					int method = cutInsertMethod(params);
					String json = HttpTool.sendRequest(params,method);
					if(json.length() == 0 || json.equalsIgnoreCase("null")|| json.equalsIgnoreCase("\"null\"")){
						getDialogShowProgressPost("没有获取到任何相关的信息 !");
					}else{
						httpCallback.callBack(json);
					}
				} catch (_HttpException e) {
					// 没有网络
					showError(e);
					// Only a network failure offers Retry; the other failures only let the user go
					// back.
					getDialogShowProgressPostRedo("抱歉,您的网络无法联通,请您检查网络后重试。",true);
				} catch (Exception e) {
					showError(e);
					getDialogShowProgressPost("未知错误!");
				}
			}
		}.start();
	}
	
	
	// 取出并移除参数中的请求方式：GET为1，其余为2
	private int cutInsertMethod(Map<String, String> map ){
		// remove changes the caller's map, so METHOD is never sent as a parameter.
		// {"METHOD":"GET"} gives 1 and drops the key. "POST" or a missing key gives 2. The match
		// is case-sensitive, so "get" gives 2.
		String method = map.remove("METHOD");
		return method != null && method.equals("GET")?1:2;
	}

	/**
	 * 抛弃圈圈哟
	 */
	protected void discardProgress() {
		// Removes the whole progress container from header_root; does nothing when the layout has
		// no such container.
		View header = findViewById(R.id.header_progress_case);
		if (header != null) {
			LinearLayout header_root = (LinearLayout)findViewById(R.id.header_root);
			header_root.removeView(header);
		}
	}

	/**
	 * 获取信息错误提示: 可重试或返回
	 */
	protected void getDialogShowProgressPostRedo(final String text,final boolean redo){
		// Posted because runHttpProgress calls this from a worker thread.
		this.httpHandler.post(new Runnable() {
			@Override
			public void run() {
				if(header_progressBar == null)header_progressBar = findViewById(R.id.header_progress) ;
				if(header_progressBar != null && header_progressBar.getVisibility() == View.VISIBLE )header_progressBar.setVisibility(View.GONE);
				new AlertDialog.Builder(This).setTitle("提示").setMessage(text)
						.setPositiveButton("重试", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// Retry shows the spinner again through redoGetDialogShow, which
								// hands the retry to handleLastActivity.
								redoGetDialogShow();
							}
						}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
			}
		});
	}
	
	/**
	 * Not posted through httpHandler, so this must be called on the UI thread.
	 */
	protected void getDialogShowProgress(final String text){
		if(header_progressBar == null) header_progressBar = findViewById(R.id.header_progress) ;
		if(header_progressBar != null && header_progressBar.getVisibility() == View.VISIBLE )header_progressBar.setVisibility(View.GONE);

		new AlertDialog.Builder(This).setTitle("提示").setMessage(text)
			.setPositiveButton("返回前一页", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					finish();
				}
			})
			.show();
	}
	
	protected void getDialogShowProgressPost(final String text){
		this.httpHandler.post(new Runnable() {
			@Override
			public void run() {
				if(header_progressBar == null) header_progressBar = findViewById(R.id.header_progress) ;
				if(header_progressBar != null && header_progressBar.getVisibility() == View.VISIBLE )header_progressBar.setVisibility(View.GONE);
				new AlertDialog.Builder(This).setTitle("提示").setMessage(text)
					.setPositiveButton("返回前一页", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							finish();
						}
					}).show();
			}
		});
		
	}
	
	/**
	 * 提示对话框，点击确定按钮时回调
	 */
	public void getDialogShow(final String text,final String positive,final AlertDialogCallBack alertDialogCallBack){
		// The dialog closes on a click even when no callback is given.
		new AlertDialog.Builder(This).setTitle("提示").setMessage(text).setPositiveButton(positive,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(alertDialogCallBack != null) alertDialogCallBack.callBack();
			}
		}).show();
	}
	
	public void getDialogShow(final String text,final String positive,final String negative,final AlertDialogCallBack alertDialogCallBack){
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(This).setTitle("提示").setMessage(text).setPositiveButton(positive,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(alertDialogCallBack != null) alertDialogCallBack.callBack();
			}
		}).setNegativeButton(negative, null).show();
	}
	
	@Override
	protected void redoGetDialogShow() {
		if(header_progressBar == null) header_progressBar = findViewById(R.id.header_progress) ;
		// The reverse of the error helpers: it shows the spinner only if it is GONE, then asks the
		// subclass to redo the last request.
		if(header_progressBar != null && header_progressBar.getVisibility() == View.GONE )header_progressBar.setVisibility(View.VISIBLE);
		handleLastActivity();
	}
	
	protected void postString(final String text){
		// Toasts need the UI thread, so worker threads post the text here.
		this.httpHandler.post(new Runnable() {
			@Override
			public void run() {
				BeanActivity.this.showTextShort(text);
			}
		});
	}
}
