/*
 * Home screen: onCreate starts background work (a location and city lookup when either is missing,
 * the push service once, a server time fetch when none is stored, and an update check at most once
 * a day), and handleLastActivity fires three HTTP requests whose replies reach the UI through
 * responseHandler. handleResponse must have assigned responseHandler before any of those replies
 * arrive, since every callback posts or sends through it. The banner array becomes a Gallery with
 * one RadioButton indicator per item, and its images come from asyLoadImage, which reads and
 * writes an SD card cache, plus a weak in-memory cache in GalleryAdapter. The back key asks for
 * confirmation, then clears the server time, stops ServerTimeService and finishes.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.main.MainActivity;
import cc.ralvifen.zlin.hibuzz.service.PushNoteService;
import cc.ralvifen.zlin.hibuzz.service.ServerTimeService;
import cc.ralvifen.zlin.hibuzz.u.functions.ButtonFocusChangeListener;
import cc.ralvifen.zlin.hibuzz.u.tool.BasicDataReach;
import cc.ralvifen.zlin.hibuzz.u.tool.HttpImageHelper;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.u.tool.ThreadExecutorHelper;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.MinTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.AlertDialogCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ImageCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrimaryActivity extends SectActivity {
	Gallery gallery_act;
	Button btn_buzzlive;
	LinearLayout btn_mine;
	Button btn_found;
	TextView tv_title, tv_explain, tv_private_letter, tv_new_friend;
	RadioGroup radioGroup1;

	JSONArray array;
	GalleryAdapter adapter_gallery;

	boolean sdSupport = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.primary_action);
		// btn_found is used right after setContentView, so the view fields must already be filled
		// by then.
		btn_found.getPaint().setFakeBoldText(true);
		ButtonFocusChangeListener.setViewFocusChanged(btn_buzzlive);
		ButtonFocusChangeListener.setViewFocusChanged(btn_mine);
		ButtonFocusChangeListener.setViewFocusChanged(btn_found);
		// The thread runs when there is no location fix or the stored city is empty; with a fix
		// but no city it skips the fix and only does the reverse lookup.
		if (!UserInfo.isLocation() || 0 == UserInfo.getCity().length()) {
			new Thread() {
				public void run() {
					BasicDataReach basic = new BasicDataReach(This);
					if (!UserInfo.isLocation()) {
						BasicDataReach.SItude situde = basic.getSItude();
						if (situde != null) {
							UserInfo.setLocation(true);
							UserInfo.setLatitude(situde.latitude);
							UserInfo.setLongitude(situde.longitude);
							Log.i("mylog", UserInfo.getLatitude() + "  " + UserInfo.getLongitude());
						}
					}
					// Checked again rather than using an else, so a fix obtained just above also
					// leads straight on to the city lookup.
					if (UserInfo.isLocation()) {
						String json = basic.getCurrentAddressJson(UserInfo.getLatitude(), UserInfo.getLongitude());
						String city = basic.getJsonValue(json, "LocalityName");
						showLog("city", city);
						if (null != city && 0 < city.length()) {
							// A trailing '市' is dropped, so a three-character name ending in it is
							// stored as its first two characters; a name without it is stored
							// unchanged.
							if (city.charAt(city.length() - 1) == '市')
								city = city.substring(0, city.length() - 1);
							UserInfo.setCity(city);
						}
					}
				}
			}.start();
		}

		// The flag in UserInfo keeps later visits to this screen from starting PushNoteService
		// again.
		if (!UserInfo.isStartService()) {
			Intent service = new Intent(This, PushNoteService.class);
			startService(service);
			UserInfo.setStartService(true);
			showLog("start service");
		}

		// Zero means no server time is stored yet; the exit dialog sets it back to zero, so a new
		// start fetches it again.
		if (UserInfo.getServerTime() == 0) {
			ThreadExecutorHelper.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					updateSystemTime();
				}
			});
		}

		boolean update = false;
		// On the first run there is no stored time, so the check always happens and the current
		// time is stored.
		if (UserInfo.getToday() == 0) {
			UserInfo.setToday(new Date().getTime());
			update = true;
		} else {
			long today = new Date().getTime();
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The stored time moves on with each
			// check, so the next one comes a day later.
			if (today - UserInfo.getToday() > 1000 * 60 * 60 * 24) {
				UserInfo.setToday(today);
				update = true;
			}
		}
		if (update) {
			runHttpPure(PingRequests.pingSystemUpdate(), new HttpCallBack() {

				@Override
				public void callBack(String str) {
					JSONObject json = MjsonFormat.formatSimpleObject(str);
					if (null != json) {
						final String ver = json.optString("ver");
						final String download = json.optString("download");
						// optString gives an empty string for a missing key, so a reply without
						// "ver" also counts as a new version; only exactly "1" stays silent.
						if (!"1".equals(ver)) {
							// The dialog is built through runOnUiThread, so it does not run on the
							// callback's thread, even when the reply comes before onStart.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									getDialogShow("发现爱活动新版本\n推荐升级至新版本, 请及时更新 !", "立即更新", "忽略", new AlertDialogCallBack() {

										@Override
										public void callBack() {
											// The positive button hands the "download" value from
											// the same reply to MinTool.sendUrl.
											MinTool.sendUrl(This, download);
										}
									});
								}
							});
						}
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		showLog("responseHandler.removeCallbacks(timeRunnable);");
		super.onDestroy();
	}

	public void myClickHandler(View target) {
		switch (target.getId()) {
			// Only the found button is routed here; the live and mine buttons get their listeners
			// in initialListener.
			case R.id.primary_action_btn_found:
				MActivity.startActivity(this, MeetingListActivity.class);
				break;
			default:
				break;
		}
	}

	@Override
	public void initialBtns() {
		gallery_act = (Gallery) findViewById(R.id.primary_gallery_act);
		btn_buzzlive = (Button) findViewById(R.id.primary_btn_buzzlive);
		btn_mine = (LinearLayout) findViewById(R.id.primary_btn_mine);
		btn_found = (Button) findViewById(R.id.primary_action_btn_found);
		tv_title = (TextView) findViewById(R.id.primary_tv_title);
		tv_explain = (TextView) findViewById(R.id.primary_tv_explain);
		tv_private_letter = ((TextView) findViewById(R.id.primary_tv_private_letter));
		tv_new_friend = ((TextView) findViewById(R.id.primary_tv_new_friend));

		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
	}

	@Override
	public void initialListener() {
		MActivity.listenerClick(this, LiveBroadCastActivity.class, btn_buzzlive);
		MActivity.listenerClick(this, MinesMainActivity.class, btn_mine);
	}

	@Override
	protected void handleLastActivity() {
		// The banner result is sent as message 1 with the parsed array, or with null when parsing
		// fails, which the handler reports as a parse failure.
		params = PingRequests.pingPrimaryGalleryAct();
		runHttpDefault(params, new HttpCallBack() {

			@Override
			public void callBack(String str) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1, MjsonFormat.formatSimpleArray(str)));
			}
		});

		Map<String, String> params_title = PingRequests.pingPrimaryTitle();
		runHttpPure(params_title, new HttpCallBack() {

			@Override
			public void callBack(final String str) {
				// A null reply leaves the button text as it was; the text is set through the
				// handler so it runs on the UI thread.
				if (null != str) {
					responseHandler.post(new Runnable() {

						@Override
						public void run() {
							btn_found.setText(str);
						}
					});
				}
			}
		});

		Map<String, String> params_mines = PingRequests.pingPrimaryMines(UserInfo.getUid(This));
		runHttpPure(params_mines, new HttpCallBack() {

			@Override
			public void callBack(String str) {
				// The counts are shown only when the reply parses as an object; a key missing from
				// it shows as empty text.
				final JSONObject jsonObject = MjsonFormat.formatSimpleObject(str);
				if (null != jsonObject) {
					responseHandler.post(new Runnable() {

						@Override
						public void run() {
							tv_private_letter.setText(jsonObject.optString("message_count"));
							tv_new_friend.setText(jsonObject.optString("fans_count"));
						}
					});
				}
			}
		});
	}

	@Override
	protected void handleResponse() {
		// Only message 1 is handled; it carries the banner array sent from handleLastActivity.
		responseHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					array = (JSONArray) msg.obj;
					if (null != array) {
						// One 6x6 indicator with a left margin is added per banner, so child index
						// i of radioGroup1 matches gallery position i, which onItemSelected relies
						// on when it checks the child.
						RadioGroup.LayoutParams layoutParams_p = new RadioGroup.LayoutParams(getPxs(6), getPxs(6));
						layoutParams_p.setMargins(getPxs(6), 0, 0, 0);
						for (int i = 0; i < array.length(); ++i) {
							RadioButton rb = new RadioButton(This);
							rb.setButtonDrawable(R.drawable.selector_radio_primary);
							// The indicators are not clickable; they only follow the gallery
							// selection.
							rb.setClickable(false);
							radioGroup1.addView(rb, layoutParams_p);
						}
						adapter_gallery = new GalleryAdapter(This, array);
						gallery_act.setAdapter(adapter_gallery);
						gallery_act.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								tv_title.setText(array.optJSONObject(position).optString("title"));
								tv_explain.setText(array.optJSONObject(position).optString("explain"));
								((RadioButton) radioGroup1.getChildAt(position)).setChecked(true);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						gallery_act.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								String type = array.optJSONObject(position).optString("type");
								// Type "1" opens the link in an external viewer; an empty link is
								// only logged.
								if ("1".equals(type)) {// 外链
									String url = array.optJSONObject(position).optString("link");
									if (null == url || 0 == url.length()) {
										showLog("no outside link");
										return;
									}
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									url = url.trim();
									if (!url.startsWith("http:") && !url.startsWith("https:")) {
										url = "http://" + url;
									}
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									startActivity(intent);
								} else if ("0".equals(type)) {// 内部活动
									String[] args = new String[]{array.optJSONObject(position).optString("link")};
									Intent intent = new Intent();
									intent.setClass(This, MeetingDetailsActivity.class);
									intent.putExtra("ARGS", args);
									startActivity(intent);
								}
							}
						});
					} else {
						showText("解析数据失败");
					}
				}
			}
		};
	}

	/**
	 * The callback runs on the worker thread, not the UI thread, so callers must post any view
	 * work themselves, as GalleryAdapter does through responseHandler.
	 */
	public void asyLoadImage(final String url, final ImageCallBack imageCallBack) {
		new Thread() {
			public void run() {
				// sdSupport is set in the GalleryAdapter constructor; the cache file name is the
				// URL's hashCode plus ".jpg" under MainActivity.imgRoot.
				if (sdSupport) {
					int hash = url.hashCode();
					File f = new File(MainActivity.imgRoot + hash + ".jpg");
					if (f.exists()) {
						imageCallBack.callBack(Drawable.createFromPath(f.getPath()));
						return;
					}
				}
				// http获取图片
				Bitmap headBitmap = HttpImageHelper.getBitmap(url);
				// A failed download leaves no cache file and reports null to the caller.
				if (sdSupport && headBitmap != null) {
					int hash = url.hashCode();
					File f = new File(MainActivity.imgRoot + hash + ".jpg");
					// The file is written only if absent, so an earlier cached copy is never
					// overwritten.
					if (!f.exists()) {
						// 输出到SD卡
						try (FileOutputStream fOut = new FileOutputStream(f)) {
							headBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							showLog("cache file:" + url);
						} catch (Exception e) {
							showError(e);
							// The partly written file is removed so a later call does not load a
							// broken image from the cache.
							f.delete();
						}
					}
				}
				BitmapDrawable drawable = headBitmap == null ? null : new BitmapDrawable(getResources(), headBitmap);
				imageCallBack.callBack(drawable);
			}

		}.start();
	}

	/**
	 * Turns each banner into a full-size TextView whose background is the picture and whose text
	 * shows the loading state.
	 */
	class GalleryAdapter extends RootAdapter {

		/**
		 * Keys are the position as a string; weak references let the garbage collector drop
		 * drawables, after which getView loads them again.
		 */
		public LinkedHashMap<String, WeakReference<Drawable>> imageCache = new LinkedHashMap<String, WeakReference<Drawable>>();

		JSONArray array;

		public GalleryAdapter(RootActivity context, JSONArray array) {
			super(context);
			this.array = array;
			// Sets the activity's sdSupport, which asyLoadImage reads on its worker threads.
			sdSupport = MActivity.detectSDCardAvailability();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TextView img = new TextView(context);
			img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			img.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			/**
			 * 缓存中获取图片
			 */
			if (imageCache.get(position + "") != null && imageCache.get(position + "").get() != null) {
				img.setBackgroundDrawable(imageCache.get(position + "").get());
			} else {// 缓存中没有图片，异步加载
				asyLoadImage(array.optJSONObject(position).optString("picture"), new ImageCallBack() {

					@Override
					public void callBack(final Drawable drawable) {
						if (drawable == null) {
							responseHandler.post(new Runnable() {

								@Override
								public void run() {
									img.setText("图片加载失败...");
								}
							});
						} else {
							responseHandler.post(new Runnable() {

								@Override
								public void run() {
									// The cache is filled on the UI thread together with the view
									// update, so getView and this callback never touch the map at
									// the same time.
									imageCache.put(position + "", new WeakReference<Drawable>(drawable));
									img.setText("");
									img.setBackgroundDrawable(drawable);
								}
							});
						}
					}
				});
				// getView runs on the UI thread and the callback only posts, so this placeholder
				// is always set before the result replaces it.
				img.setText("图片加载中...");
			}
			return img;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is consumed whether or not the user then confirms the exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getDialogShow("确定要退出Hibuzz ?", "退出", "返回", new AlertDialogCallBack() {

				@Override
				public void callBack() {
					// Resetting the server time to zero makes the next onCreate fetch it again.
					UserInfo.setServerTime(0);
					Intent intent = new Intent(This, ServerTimeService.class);
					stopService(intent);
					finish();
				}
			});
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
