/*
 * Abstract base activity holding the shared handlers, two loading dialogs, toast and log helpers,
 * and small tools for relative time, dp/px conversion and the device's IP address. onCreate sets a
 * flag that the next onStart uses up, so init() runs once per creation and not on each restart.
 * onPause and onResume pass the lifecycle to the analytics agent. Subclasses must provide init and
 * redoGetDialogShow.
 */
package cc.ralvifen.zlin.hibuzz.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.custom.MineDialog;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;

import com.umeng.analytics.MobclickAgent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class RootActivity extends Activity {
	protected Handler httpHandler;
	protected Handler responseHandler;
	protected RootActivity This = this; // 指向当前Activity，供匿名内部类使用
	/**
	 * Each field holds only the most recently shown dialog; the dismiss helpers act on that one.
	 */
	private Dialog dialog_mine , dialog_defalut;
	/**
	 * True from onCreate until the onStart that follows it.
	 */
	private boolean onCreate = false; 
	
	protected boolean isOnCreate() {
		return onCreate;
	}
	
	protected abstract void init();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (this.isOnCreate()) {
			// Runs after the subclass's onCreate has finished, so views set there can already be
			// found.
			this.init();
			onCreate = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	// 长提示
	public void showText(String text) {
		// Toast.makeText needs a thread with a Looper, which is why BeanActivity posts to
		// httpHandler first.
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showText(int text) {
		this.showText(text + "");
	}

	// 短提示
	public void showTextShort(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showTextShort(int text) {
		this.showTextShort(text + "");
	}

	// 测试
	public void showLog(String type, String text) {
		// Null and empty text are given distinct visible forms in the log.
		if(text == null) text  = "null" ;
		if(text.equals("")) text = "\"\"" ;
		Log.i("mylog", type + ": " + text);
	}
	
	public void showLog(String type, boolean text) {
		Log.i("mylog", type + ": " + text);
	}

	public void showLog(String type, int text) {
		this.showLog(type, text + "");
	}

	public void showLog(int text) {
		this.showLog("default", text + "");
	}

	public void showLog(String text) {
		this.showLog("default", text);
	}

	public void showError(Throwable e) {
		Log.e("mylog", e.getMessage(), e);
	}

	/**
	 * 点击按钮跳转到指定界面
	 */
	public void listenerMain(View view, final Class<?> c) {
		Button b = (Button) view;
		// Index 0 of getCompoundDrawables is the left drawable; it may be null.
		ButtonFocusChangeListener.setViewFocusChanged(b, b.getCompoundDrawables()[0]);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(This,c);
				// CLEAR_TOP closes any activities above the target when it is already in the back
				// stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
				startActivity(intent);
			}
		});
	}

	/**
	 * 点击按钮，返回上一个页面
	 */
	public void finish(View view) {
		// This overload of Activity.finish() only wires up a click listener; it does not finish
		// the activity itself.
		if (view instanceof ImageButton) {
			ImageButton iamgeButton = (ImageButton) view;
			ButtonFocusChangeListener.setViewFocusChanged(iamgeButton, iamgeButton.getDrawable());
		} else if (view instanceof Button) {
			Button b = (Button) view;
			ButtonFocusChangeListener.setViewFocusChanged(b, b.getCompoundDrawables()[0]);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RootActivity.this.finish();
			}
		});
	}
	
	/**
	 * 显示转动Dialog，不允许退出，专门用流程型程序，不容许用户半路点击，退出
	 */
	protected void showDialogMine(){
		// The content is set after show and is replaced with a bare ProgressBar.
		dialog_mine = new MineDialog(this,R.style.dialog_loadingdata);
		dialog_mine.show();
		dialog_mine.setContentView(new ProgressBar(this));
	}
	
	public void showDialogDefault(){
		dialog_defalut = new Dialog(This,R.style.dialog_loadingdata);
		dialog_defalut.show();
		dialog_defalut.setContentView(new ProgressBar(This));
	}
	
	public void dismissDialogDefault() {
		if(dialog_defalut != null && dialog_defalut.isShowing()){
			// The dismiss is posted so worker threads can call this; isShowing is checked on the
			// calling thread.
			httpHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog_defalut.dismiss() ;
				}
			});
		}
	} 
	
	protected void dismissDialogMine(){
		if(dialog_mine != null && dialog_mine.isShowing()){
			httpHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog_mine.dismiss() ;
				}
			});
		}
	} 
	
	protected void dismissDialogMineFinish(){
		if(dialog_mine != null && dialog_mine.isShowing()){
			// Unlike dismissDialogMine, this dismisses at once and then always finishes, even when
			// no dialog exists.
			dialog_mine.dismiss() ;
		}
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes a span in milliseconds, uses its absolute value, and shows only the largest nonzero
	 * unit. For example, 3725000 gives t=3725, tMin=62, tDay=0 and tHour=1, so the result is
	 * "1小时前".
	 */
	public String caculateTimeInstance(long instance,long _serverTime) {
		long t = instance / 1000;
		t = t < 0?-t:t ;
		long tMin = t / 60;
		long tDay = tMin / (60 * 24);
		long tHour = tMin % (60 * 24) / 60;
		tMin %= 60;
		String show;
		if (tDay > 0) {
			show = tDay + "天前";
		} else if (tHour > 0) {
			show = tHour + "小时前";
		} else if (tMin > 0) {
			show = tMin + "分钟前";
		} else {
			show = t % 60 + "秒前";
		}
		return show;
	}

	/**
	 * 获取用dp表示的数据在不同分辨率手机中相应的像素数
	 * @param dps dp数据
	 */
	public int getPxs(int dps){
		// 10 dp at density 1.5 gives 15 px; fractions are truncated.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, this.getResources().getDisplayMetrics());
	}
	
	/**
	 * 按像素单位换算数值
	 * @param pxs 像素数据
	 */
	public int getDps(int pxs){
		// Converts px to dp and truncates: 15 px at density 1.5 gives 10 dp.
		return (int) (pxs / this.getResources().getDisplayMetrics().density);
	}
	
	protected String calculateIps() {
		String ips = getWifiIp();
		// 0.0.0.0 is what Wi-Fi reports while it is on but not connected.
		if(ips == null || ips.length() == 0 || "0.0.0.0".equals(ips)) {
			ips = getLocalIpAddress() ;
		}
		// Never returns null; the empty string means no address was found.
		if(ips == null) ips = "";
		return ips;
	}

	private String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
				+ ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	private String getWifiIp() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String ip = null;
		// Returns null while Wi-Fi is off, so calculateIps falls back to the interface scan.
		if (!wifiManager.isWifiEnabled()) {
			return ip;
		} else {
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			int IpNumber = wifiinfo.getIpAddress();
			ip = intToIp(IpNumber);
			showLog("getWifiIp", ip);
		}
		return ip;
	}

	private String getLocalIpAddress() {
		String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Takes the first non-loopback address of any interface, in the order the
					// platform lists them, which may be IPv6.
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
						showLog("getLocalIpAddress", ip);
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			// The error is logged and the method falls through to return null.
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * Called when the user taps Retry in BeanActivity's error dialog.
	 */
	protected abstract void redoGetDialogShow();
}
