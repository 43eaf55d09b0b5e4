/*
 * Base activity that the screens extend. Each setContentView variant sets the layout, then calls
 * initialBtns and then initialListener, which subclasses override to find views and attach
 * listeners in that order. init wires the header buttons, installs a forwarding responseHandler,
 * then calls handleLastActivity and handleResponse. The other methods are helpers shared by the
 * screens: the list footer and its state updates, picture picking and capture into fixed files,
 * preview decoding, keyboard control, background image loading, and blocking posts to the Sina and
 * QQ weibo accounts.
 */
package cc.ralvifen.zlin.hibuzz.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.PrimaryActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.u.e._HttpException;
import cc.ralvifen.zlin.hibuzz.u.tool.HttpImageHelper;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;

import com.tencent.weibo.api.T_API;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the screens. setContentView binds the views (initialBtns, initialListener); the first
 * onStart then sets up the header, runs the screen's first step (handleLastActivity) and its
 * response handler (handleResponse).
 */
public abstract class SectActivity extends BeanActivity {
	protected JSONObject jobject;
	protected JSONArray jarray;
	protected boolean hasFooter = false;
	protected int totalCount = 0;
	protected SharedPreferences prefs;
	/**
	 * Both files sit in one folder, so creating the album file's parent in onCreate covers the
	 * camera file too.
	 */
	protected File tmpAlbumFile = new File("/sdcard/tmphizz/tmpalbum.jpg");
	protected File tmpCameraFile = new File("/sdcard/tmphizz/tmpcamera.jpg");

	private View header1, header2;
	private LinearLayout sect_header;
	private Handler pageHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folder of the pictures that the album, the camera and the portraits write
		if (MActivity.detectSDCardAvailability()) {
			// The folder is only created when the card is available; nothing else in this class
			// creates it.
			tmpAlbumFile.getParentFile().mkdirs();
		}
	}

	public void initialBtns() {
	}

	public void initialListener() {
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every layout set goes through here, so initialBtns always runs before initialListener
		// can use the views it found.
		initialBtns();
		initialListener();
	}

	/**
	 * -123456781: the body under the two header rows; -123456780: under the first row only, the
	 * layout brings its own second row.
	 */
	public void setContentView(int layoutResID, int headerType) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.sect_layout, null);
		sect_header = (LinearLayout) root.findViewById(R.id.sect_header);
		header1 = inflater.inflate(R.layout.sect_header1, sect_header, false);
		sect_header.addView(header1);
		// Any value other than -123456781 gives the first row only, just like -123456780.
		if (headerType == -123456781) {
			header2 = inflater.inflate(R.layout.sect_header2, sect_header, false);
			sect_header.addView(header2);
		}
		// Passing true adds the screen's layout to the body container directly; the returned view
		// is not needed.
		inflater.inflate(layoutResID, (LinearLayout) root.findViewById(R.id.sect_body), true);
		super.setContentView(root);
		initialBtns();
		initialListener();
	}

	@Override
	protected void init() {
		super.init();
		// header1 and header2 are null when the plain setContentView was used, and initHeader then
		// wires nothing.
		initHeader(header1, header2, null, sect_header);
		// A request that handleLastActivity starts may answer before handleResponse has made the
		// screen's handler: its message then waits on the UI thread and goes on to that handler.
		responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// If handleResponse leaves this handler in place, any message reaching it is
				// dropped.
				if (responseHandler != this) {
					responseHandler.dispatchMessage(msg);
				}
			}
		};
		handleLastActivity();
		handleResponse();
	}

	/**
	 * The first row leads home, the second row's left button goes back. Both rows are null for a
	 * screen whose layout brings its own header.
	 */
	protected void initHeader(View header1, View header2, View headerCustomer, LinearLayout sect_header) {
		if (header1 != null) {
			listenerMain(header1.findViewById(R.id.header1_left), PrimaryActivity.class);
		}
		if (header2 != null) {
			finish(header2.findViewById(R.id.header2_left));
		}
	}

	/**
	 * The list footer: child 0 of the returned container holds the icon, the progress and the
	 * text, and stays hidden until a list has more than one page.
	 */
	protected LinearLayout generateListFooter() {
		LinearLayout container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.sect_footer, null);
		container.getChildAt(0).setVisibility(View.GONE);
		return container;
	}

	/**
	 * 0 prepares paging on the UI thread; the other codes come from worker threads and are posted:
	 * 201200002 the footer waits for more, 201200003 loading, 201200004 failed, 201200005 nothing
	 * more.
	 */
	protected void paginationHandler(final int code, final Object target) {
		if (code == 0) {
			// This call with 0 must come first, on the UI thread. The new Handler belongs to the
			// calling thread, and the later codes post to it from workers.
			pageHandler = new Handler();
			return;
		}
		pageHandler.post(new Runnable() {
			@Override
			public void run() {
				LinearLayout footer = (LinearLayout) target;
				View icon = footer.getChildAt(0);
				View progress = footer.getChildAt(1);
				TextView text = (TextView) footer.getChildAt(2);
				// Example: 201200003 shows the progress and hides the icon; 201200005 hides both;
				// an unknown code hides both and leaves the text as it was.
				progress.setVisibility(code == 201200003 ? View.VISIBLE : View.GONE);
				icon.setVisibility(code == 201200002 || code == 201200004 ? View.VISIBLE : View.GONE);
				if (code == 201200002) {
					text.setText("查看更多");
				} else if (code == 201200003) {
					text.setText("正在加载...");
				} else if (code == 201200004) {
					text.setText("加载失败 !");
				} else if (code == 201200005) {
					text.setText("没有更多了");
				}
			}
		});
	}

	/**
	 * Picks a picture from the album, cropped into tmpAlbumFile (request 201200006).
	 */
	protected void editorBitmap() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The crop and outputFormat extras ask the picking app to crop the picture and to write
		// the result as JPEG into tmpAlbumFile.
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpAlbumFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// The result comes back to the screen's onActivityResult under this request code.
		startActivityForResult(intent, 201200006);
	}

	/**
	 * Takes a photo into tmpCameraFile (request 201200007).
	 */
	protected void editorCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpCameraFile));
		startActivityForResult(intent, 201200007);
	}

	/**
	 * The picture decoded at size percent of its resolution, for a preview; the file stays as it
	 * is. Null if unreadable.
	 */
	protected Bitmap getCompressFile(File file, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Example: size 25 gives inSampleSize 4, a quarter of the width and the height. Any size
		// above 100 gives 0, which is raised to 1 for full size. size must not be 0, as the
		// division would throw.
		options.inSampleSize = Math.max(1, 100 / size);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	protected void toggleEditText() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The first flag applies when the call shows the keyboard, the second when it hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	protected void toggleDismis(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds editText, whichever view has the focus.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Loads the picture at url off the UI thread and shows it as the view's background.
	 */
	protected void handlerIconOneIcon(final View image, final String url) {
		new Thread() {
			public void run() {
				Bitmap bitmap = HttpImageHelper.getBitmap(url);
				// A failed download leaves the background as it was. The view is only changed in
				// the runnable posted to httpHandler, never on this download thread.
				if (bitmap != null) {
					final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					httpHandler.post(new Runnable() {
						public void run() {
							image.setBackgroundDrawable(drawable);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Posts text (with the picture file when picturePath is set) to the signed-in Sina weibo account
	 * with the token kept in prefs "setting_sn". Blocks: called from worker threads. Throws when the
	 * post fails.
	 */
	protected void publishSNblog(String text, String picturePath) {
		SharedPreferences prefs_sn = getSharedPreferences("setting_sn", MODE_PRIVATE);
		String base = System.getProperty("hibuzz.sina", "https://api.weibo.com/");
		HashMap<String, String> map = new HashMap<String, String>();
		// A missing token is sent as an empty string.
		map.put("access_token", prefs_sn.getString("third_access_token", ""));
		map.put("status", text);
		String response;
		try {
			// Without a picture, update.json takes the text alone; with one, upload.json gets the
			// file as the multipart part "pic".
			if (picturePath == null) {
				map.put("url", base + "2/statuses/update.json");
				response = HttpTool.sendRequest(map, 2);
			} else {
				map.put("url", base + "2/statuses/upload.json");
				response = HttpToolMulti.sendRequest(map, new File(picturePath), "pic");
			}
		} catch (_HttpException e) {
			throw new IllegalStateException("新浪微博发布失败", e);
		}
		JSONObject json = MjsonFormat.formatSimpleObject(response);
		// A post counts as done only when the reply has a non-empty id; otherwise the reply body
		// goes into the exception message.
		if (json == null || json.optString("id").length() == 0) {
			throw new IllegalStateException("新浪微博发布失败: " + response);
		}
	}

	/**
	 * Posts text (with the picture file when picturePath is set) to the signed-in QQ weibo account
	 * with the authorisation kept in prefs "setting_qq". Blocks: called from worker threads. Throws
	 * when the post fails.
	 */
	protected void publishQQblog(String text, String picturePath) {
		SharedPreferences prefs_qq = getSharedPreferences("setting_qq", MODE_PRIVATE);
		// The key, secret, token and openid all come from prefs "setting_qq"; a missing one is
		// passed as an empty string.
		OAuthV2 oauth = new OAuthV2(prefs_qq.getString("third_CONSUMER_KEY", ""),
				prefs_qq.getString("third_CONSUMER_SECRET", ""), null);
		oauth.setAccessToken(prefs_qq.getString("third_access_token", ""));
		oauth.setOpenid(prefs_qq.getString("third_uid", ""));
		String response;
		try {
			if (picturePath == null) {
				response = new T_API().add(oauth, "json", text, calculateIps());
			} else {
				response = new T_API().addPic(oauth, "json", text, calculateIps(), picturePath);
			}
		} catch (Exception e) {
			throw new IllegalStateException("腾讯微博发布失败", e);
		}
		JSONObject json = MjsonFormat.formatSimpleObject(response);
		// Only ret 0 is success; a reply without ret reads as -1 and fails.
		if (json == null || json.optInt("ret", -1) != 0) {
			throw new IllegalStateException("腾讯微博发布失败: " + response);
		}
	}
}
