/*
 * Runs a tabbed profile screen with four lists (conversations, followed users, followers and the
 * user's own posts), switched by header buttons while a marker image slides under the selected
 * button. Each list is requested over HTTP the first time its tab is shown, and the callbacks
 * forward the raw response as a Message to responseHandler, which parses the JSON and feeds the
 * matching adapter on the UI thread. The posts list pages forward through a footer scroll
 * callback. After the user publishes from the inline editor, it pulls newer entries and merges
 * them ahead of the loaded ones. Both paths read and extend the shared jObjectBuzz, with its
 * "weibo" array and "user" object.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.R;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsBuzzAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MinesMainAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MinesMainAttentionAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.functions.Animation3;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.u.tool.ThreadExecutorHelper;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MinesMainActivity extends SectActivity {

	Button btn_dialog, btn_attention, btn_fans, btn_mybuzz, btn_set 
		, btn_buzz_write, btn_shake
		;
	LinearLayout layout_listFooter, layout_listFooter_container;
	ListView listView_dialog, listView_attention, listView_fans, list_buzz;
	
	/**
	 * The one list currently visible; it starts as the conversation list, and
	 * disPlayCurrentlistView hides it before showing the next one, so only one list is shown at a
	 * time.
	 */
	ListView listView_current ;
	
	MinesMainAdapter adapter_dialog;
	MinesMainAttentionAdapter adapter_attention, adapter_fans;
	MeetingDetailsBuzzAdapter adapter_buzz;
	
	JSONArray json_arr_dialog, json_arr_attention, json_arr_fans ;
	/**
	 * Holds the whole posts response: its "weibo" array is the list shown by adapter_buzz and its
	 * "user" object is extended by both paging directions, so it must be non-null before the
	 * footer callback fires.
	 */
	JSONObject jObjectBuzz ;
	
	TextView tv_attention, tv_fans;
	ImageView img_fliping;
	RelativeLayout layout_listHeader_attention, layout_listHeader_fans;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mines_main, -123456780);
		
		// The list views, headers, adapters and footer used from here on must already be assigned
		// by initialBtns by this point; headers and footers are added before setAdapter.
		listView_attention.addHeaderView(layout_listHeader_attention);
		listView_fans.addHeaderView(layout_listHeader_fans);

		listView_dialog.setAdapter(adapter_dialog);
		listView_attention.setAdapter(adapter_attention);
		listView_fans.setAdapter(adapter_fans);
		
		list_buzz.addFooterView(layout_listFooter_container);
		list_buzz.setAdapter(adapter_buzz);

		// The adapter's scroll listener calls back when the footer is reached, but paging runs
		// only while hasFooter is true, which the first full page turns on and an empty or short
		// page turns off.
		RootAdapter.OSListener listener = adapter_buzz.new OSListener(
				new ListFooterCallBack() {
					public void callBack() {
						if (hasFooter) {
							showLog("ListFooterCallBack.callback") ;
							toNextPage();
						}
					}
				});
		list_buzz.setOnScrollListener(listener);
		
		paginationHandler(0, null) ;
		
		prefs = getSharedPreferences("setting", MODE_PRIVATE);
		third_type = prefs.getString("third_type", "");
		// A server time of zero means it has not been fetched yet, so it is refreshed once on the
		// shared executor, off the UI thread.
		if (UserInfo.getServerTime() == 0) {
			ThreadExecutorHelper.getInstance().execute(new Runnable() {
				public void run() {
					updateSystemTime();
				}
			});
		}
	}
	
	/**
	 * Switching to the list already shown does nothing. Otherwise the old list is hidden, the
	 * marker slides to the new tab, and the post-writing button appears only for the posts tab.
	 */
	public void disPlayCurrentlistView(ListView listView) {
		if (listView_current != listView) {
			// The dialog tab's offset is 0, so the button positions are measured again every time
			// the user leaves the dialog tab, which also covers the first switch after layout.
			if (location_current_x == 0) {// 初始化位置的坐标
				initLocationOfFliping();
			}
			listView_current.setVisibility(View.GONE);
			listView_current = listView;
			listView_current.setVisibility(View.VISIBLE);
			doLocationFlipingAnimation(listView);
			if (listView_current == list_buzz) {
				switchBuzz(true);
			} else {
				switchBuzz(false);
			}
		}
	}

	/**
	 * Each tab loads lazily: the request is sent only while that adapter reports it has no data
	 * yet, so revisiting a loaded tab reuses what it holds. Each callback tags its response with
	 * the message code that handleResponse parses for that list.
	 */
	public void myClickHandler(View target) {

		switch (target.getId()) {
		case R.id.mines_main_header_dialog:
			disPlayCurrentlistView(listView_dialog);
			break;
		case R.id.mines_main_header_attention:
			disPlayCurrentlistView(listView_attention);
			if (!adapter_attention.isInit()) {
				params = PingRequests.pingMinesMainAttention(
						UserInfo.getUid(This), null, null);
				runHttpDefault(params, new HttpCallBack() {
					public void callBack(String response) {
						responseHandler.sendMessage(responseHandler
								.obtainMessage(2, response));
					}
				});
			}
			break;
		case R.id.mines_main_header_fans:
			disPlayCurrentlistView(listView_fans);
			if (!adapter_fans.isInit()) {
				params = PingRequests.pingMinesMainFans(
						UserInfo.getUid(This), null, null);
				runHttpDefault(params, new HttpCallBack() {
					public void callBack(String response) {
						responseHandler.sendMessage(responseHandler
								.obtainMessage(3, response));
					}
				});
			}
			break;
		case R.id.mines_main_header_mybuzz:
			disPlayCurrentlistView(list_buzz);
			if (!adapter_buzz.isInit()) {
				// With no old or new entry id, this asks for the first page of listCount (8)
				// posts.
				params = PingRequests.pingBlogGetList(
						UserInfo.getUid(This), listCount+"", null, null, null);
				runHttpDefault(params, new HttpCallBack() {
					public void callBack(String response) {
						responseHandler.sendMessage(responseHandler
								.obtainMessage(2012000011,
										response));
					}
				});
			}
			break;
		default:
			break;
		}
	}

	public void initialBtns() {

		listView_dialog = (ListView) findViewById(R.id.mines_main_listView_dialog);
		listView_attention = (ListView) findViewById(R.id.mines_main_listView_attention);
		listView_fans = (ListView) findViewById(R.id.mines_main_listView_fans);
		list_buzz = (ListView) findViewById(R.id.mines_main_listView_mybuzz);
		
		// Both headers are inflated from the same layout, so the follower header's labels are
		// overwritten below, and only the attention header shows the shake button.
		layout_listHeader_attention = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.mines_main_listheader, null);
		layout_listHeader_fans = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.mines_main_listheader, null);

		((TextView) layout_listHeader_fans.findViewById(R.id.textView1))
				.setText("位正在关注我");
		((TextView) layout_listHeader_fans.findViewById(R.id.textView2))
				.setText("Being concerned about me");
		tv_attention = (TextView) layout_listHeader_attention
				.findViewById(R.id.mines_main_listheader_nums);
		tv_fans = (TextView) layout_listHeader_fans
				.findViewById(R.id.mines_main_listheader_nums);
		
		btn_dialog = (Button) findViewById(R.id.mines_main_header_dialog);
		btn_attention = (Button) findViewById(R.id.mines_main_header_attention);
		btn_fans = (Button) findViewById(R.id.mines_main_header_fans);// 粉丝
		btn_mybuzz = (Button) findViewById(R.id.mines_main_header_mybuzz);// 我的微博
		btn_set = (Button) findViewById(R.id.mines_main_header_set);
		img_fliping = (ImageView) findViewById(R.id.mines_main_header_fliping);
		btn_shake = (Button) layout_listHeader_attention.findViewById(R.id.mines_main_listheader_shake) ;
		btn_shake.setVisibility(View.VISIBLE) ;
		

		adapter_dialog = new MinesMainAdapter(this);
		adapter_attention = new MinesMainAttentionAdapter(this);
		adapter_fans = new MinesMainAttentionAdapter(this);
		adapter_buzz = new MeetingDetailsBuzzAdapter(this) ;
		listView_current = listView_dialog;
		
		// The footer container wraps the visible footer row as its first child; that row is what
		// paginationHandler updates and what becomes visible once a full first page arrives.
		layout_listFooter_container = generateListFooter() ;
		layout_listFooter = (LinearLayout)layout_listFooter_container.getChildAt(0) ;
		
		btn_buzz_write = (Button) findViewById(R.id.minesmain_buzz) ;
		zi_layout = (LinearLayout)findViewById(R.id.zi_layout) ;
		zi_btn_add = (Button)findViewById(R.id.zi_btn_add) ;
		zi_et_content = (EditText)findViewById(R.id.zi_et_content) ;
		zi_btn_submit = (Button)findViewById(R.id.zi_btn_submit) ;
	}

	public void initialListener() {
		
		/* 摇一摇 */
		MActivity.listenerClick(this, ShakeActivity.class, btn_shake) ;

		listView_dialog
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The conversation list has no header, so the click position indexes
						// json_arr_dialog directly.
						String ohter_uid = json_arr_dialog.optJSONObject(
								position).optString("other_uid");
						Intent intent = new Intent(This, ChatActivity.class) ;
						intent.putExtra("ARGS",new String[]{ohter_uid});
						startActivity(intent);
					}
				});

		listView_attention
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the header view added in onCreate, so clicks on it are
						// ignored and the rest shift down by one; for example, position 3 opens
						// the user at index 2 of json_arr_attention.
						if (position != 0) {
							Intent intent = new Intent();
							intent.setClass(This, FriendActivity.class);
							String ohter_uid = json_arr_attention
									.optJSONObject(position - 1).optString(
											"uid");
							intent.putExtra("ARGS",
									new String[] { ohter_uid });
							startActivity(intent);
						}
					}
				});

		listView_fans
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Same header offset as the attention list, applied to json_arr_fans.
						if (position != 0) {
							Intent intent = new Intent();
							intent.setClass(This, FriendActivity.class);
							String ohter_uid = json_arr_fans
									.optJSONObject(position - 1).optString(
											"uid");
							intent.putExtra("ARGS",
									new String[] { ohter_uid });
							startActivity(intent);
						}
					}
				});

		zi_btn_submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String content = zi_et_content.getText().toString().trim();
				// Blank or whitespace-only text is refused with an inline error and nothing is
				// sent.
				if (content.length() == 0) {
					zi_et_content.setError("内容不能为空 !");
				} else {
					toggleDismis(zi_et_content);
					zi_layout.setVisibility(View.GONE);
					btn_buzz_write.setVisibility(View.VISIBLE);
					if (content.length() != 0) {
						final Drawable leftDraw = zi_btn_add
								.getCompoundDrawables()[0];
						showDialogDefault();
						new Thread() {
							public void run() {
								String response = null;
								String filePath = null;
								try {
									// The add button keeps its left compound drawable until a
									// picture is picked (onActivityResult clears it), so a
									// remaining drawable, or no chosen file, sends a text-only
									// post. Otherwise the post is sent as a multipart upload of
									// uploadImageFile.
									if (leftDraw != null
											|| uploadImageFile == null) {
										params = PingRequests.pingBlogWrite(
												UserInfo.getUid(This), null,
												content);
										response = HttpTool.sendRequest(
												params, 2);
									} else {
										params = PingRequests.pingBlogWriteImg(
												UserInfo.getUid(This), null,
												content);
										response = HttpToolMulti.sendRequest(
												params, uploadImageFile);
										filePath = uploadImageFile.getPath();
									}
								} catch (Exception e) {
									showError(e);
								}
								// The reply is judged as a plain string: "-1" reports a bad image
								// format, null (request failed or threw) or "0" reports an upload
								// failure, and anything else counts as published.
								dismissDialogDefault();
								if ("-1".equals(response)) {
									Message msg = responseHandler
											.obtainMessage(
													201200009,
													"图片格式错误 !");
									responseHandler.sendMessage(msg);
								} else if (response == null
										|| "0".equals(response)) {
									Message msg = responseHandler
											.obtainMessage(
													201200009,
													"微博上传失败 !");
									responseHandler.sendMessage(msg);
								} else {
									responseHandler.sendEmptyMessage(2012000010);
									try {
										// After a successful post, the same text and image path
										// (null for text-only posts) are mirrored to the
										// third-party account chosen in the "setting" preferences;
										// an empty or unknown third_type mirrors nothing.
										if (third_type.equals("third_QQ")) {
											showLog("qq publish filePath:",filePath);
											publishQQblog(content, filePath);
										} else if (third_type.equals("third_SINA")) {
											showLog("sn publish filePath:",
													filePath);
											publishSNblog(content, filePath);
										}
									} catch (Exception e) {
										showError(e);
									}
								}
							}
						}.start();
					}
				}
			}
		});
		
		// Opening the editor restores the add button's default icon and clears its background,
		// which is what makes the next submit text-only unless a new picture is chosen.
		btn_buzz_write.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				zi_layout.setVisibility(View.VISIBLE);
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_zi_add, 0, 0, 0);
				zi_btn_add.setBackgroundColor(Color.TRANSPARENT);
				btn_buzz_write.setVisibility(View.GONE);
				zi_et_content.requestFocus();
				toggleEditText();
			}
		});
		zi_btn_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!MActivity.detectSDCardAvailability()) {
					showTextShort("sd卡读取错误, 无法添加图片!");
				} else {
					toggleDismis(zi_et_content);
					loadDialogUploadImg();
				}
			}
		});
	 
		MActivity.listenerClick(this, SettingActivity.class, btn_set)  ;

	}
	
	/**
	 * Leaving the posts tab also closes the inline editor, so an unfinished draft is hidden but
	 * its text is kept.
	 */
	public void switchBuzz(boolean isBuzz) {
		if (isBuzz) {
			btn_buzz_write.setVisibility(View.VISIBLE);
		} else {
			btn_buzz_write.setVisibility(View.GONE);
			zi_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * The conversation list is the first one requested; its response (code 1) then switches the
	 * screen to the attention tab automatically.
	 */
	protected void handleLastActivity() {
		params = PingRequests.pingMinesMainDialog(
				UserInfo.getUid(This), null, null);
		runHttpProgress(params, new HttpCallBack() {
			public void callBack(String response) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1,
						response));
			}
		});
	}

	// 2-Attention, 3-Fans;
	protected void handleResponse() {
		// Message codes: 1 dialog, 2 attention, 3 fans, 4 and 2012000011 the my-buzz list, and
		// 2012000012 a refresh, appending the next page it carries on the UI thread. 201200009
		// carries error text and 2012000010 means the post was published.
		responseHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					json_arr_dialog = MjsonFormat
							.formatSimpleArray((String) msg.obj);
					if (json_arr_dialog == null) {
						getDialogShowProgress("解析数据失败!");
					} else {
						adapter_dialog.setData(json_arr_dialog);
						adapter_dialog.notifyDataSetChanged();

						// The attention tab is opened from a worker thread after a 600 ms pause,
						// and the click is posted back to responseHandler so it runs on the UI
						// thread. The click loads the attention list and the progress dialog is
						// dismissed at the same time.
						new Thread() {
							public void run() {
								try {
									sleep(600) ;
									responseHandler.post(new Runnable() {
										public void run() {
											btn_attention.performClick() ;
											discardProgress() ;
										}
									}) ;
								} catch (InterruptedException e) {
									e.printStackTrace();
								} 
							};
						}.start() ;
					}

				} else if (msg.what == 2) {
					json_arr_attention = MjsonFormat
							.formatSimpleArray((String) msg.obj);
					if (json_arr_attention == null) {
						postString("解析数据失败!");
					} else {
						tv_attention.setText(json_arr_attention.length() + "");
						adapter_attention.setData(json_arr_attention);
						adapter_attention.notifyDataSetChanged();
					}
				} else if (msg.what == 3) {
					dismissDialogDefault();
					json_arr_fans = MjsonFormat
							.formatSimpleArray((String) msg.obj);
					if (json_arr_fans == null) {
						postString("解析数据失败!");
					} else {
						tv_fans.setText(json_arr_fans.length() + "");
						adapter_fans.setData(json_arr_fans);
						adapter_fans.notifyDataSetChanged();
					}
				} else if (msg.what == 4) {
					dismissDialogDefault() ;
					jObjectBuzz = MjsonFormat.formatSimpleObject((String) msg.obj) ;
					if (jObjectBuzz == null) {
						postString("解析数据失败!");
					} else {
						adapter_buzz.setData(jObjectBuzz) ;
						adapter_buzz.notifyDataSetChanged() ;
					}
				} else if (msg.what == 2012000011) {
					dismissDialogDefault() ;
					String response = (String) msg.obj;
					if (response != null) {
						jObjectBuzz = MjsonFormat.formatSimpleObject(response) ;
						if (jObjectBuzz != null) {
							adapter_buzz.setData(jObjectBuzz) ;
							adapter_buzz.notifyDataSetChanged() ;
							// The first page is assumed to contain a "weibo" array. A page of
							// exactly listCount entries, for example 8 of 8, suggests more exist
							// and turns on the footer; 5 entries leave paging off.
							final int weiboCount = jObjectBuzz.optJSONArray("weibo").length();
							if (weiboCount == listCount) {
								showLog("list_buzz.getCount()",list_buzz.getCount()) ;
								hasFooter = true ;
								layout_listFooter.setVisibility(View.VISIBLE) ;
							}
						}
					}
				} else if (msg.what == 2012000012) {
					// Entries of a next page are appended here, on the UI thread, as the list
					// requires; a merged previous page has already replaced jObjectBuzz.
					for (int i = 0; msg.obj != null && i < ((JSONArray) msg.obj).length(); i++) {
						jObjectBuzz.optJSONArray("weibo").put(((JSONArray) msg.obj).optJSONObject(i)) ;
					}
					adapter_buzz.setData(jObjectBuzz) ;
					adapter_buzz.notifyDataSetChanged() ;
				} else if (msg.what == 201200009) {
					String content = (String) msg.obj;
					getDialogShow(content, "确定", null);
				} else if (msg.what == 2012000010) {
					zi_et_content.setText("");
					list_buzz.setSelection(0);
					getDialogShow("微博发布成功 !", "确定", null);
					new Thread(){
						public void run() {
							String weibo_id = null ;
							try {
								// The newest loaded entry's id anchors the request for newer
								// posts; if nothing is loaded yet, null is passed and the whole
								// first page is fetched.
								if (jObjectBuzz != null) {
									JSONArray jsonBlog = jObjectBuzz.optJSONArray("weibo") ;
									if (jsonBlog != null && jsonBlog.length() > 0) {
										weibo_id = jsonBlog.optJSONObject(0).optString("weibo_id") ;
									}
								}
								loadBlogPrePage(weibo_id);
							} catch (Exception e) {
								showError(e);
							}
						};
					}.start();
				}
			}
		};
	}
	
	int location_x_btn_dialog = 0, location_x_btn_attention = 0,
			location_x_btn_fans = 0, location_x_btn_mybuzz = 0, location_y_img_fliping = 0;
	int location_current_x = 0;

	/**
	 * Records each tab button's screen x relative to the dialog button. For example, dialog at
	 * x=10 and attention at x=130 gives an attention offset of 120, and the dialog offset itself
	 * becomes 0. The marker image is then animated by these offsets.
	 */
	private void initLocationOfFliping() {
		int[] location = new int[2];
		btn_dialog.getLocationOnScreen(location);
		location_x_btn_dialog = location[0];

		btn_attention.getLocationOnScreen(location);
		location_x_btn_attention = location[0] - location_x_btn_dialog;

		btn_fans.getLocationOnScreen(location);
		location_x_btn_fans = location[0] - location_x_btn_dialog;

		btn_mybuzz.getLocationOnScreen(location);
		location_x_btn_mybuzz = location[0] - location_x_btn_dialog;

		location_x_btn_dialog = 0;
		location_y_img_fliping = 0;
		location_current_x = location_x_btn_dialog;

		showLog(new StringBuilder(location_x_btn_dialog + "").append(" ")
				.append(location_x_btn_attention).append(" ")
				.append(location_x_btn_fans).append(" ")
				.append(location_x_btn_mybuzz).append(" ")
				.append(location_y_img_fliping).append(" ")
				.toString());
	}

	/**
	 * The marker moves from the current offset to the target tab's offset over 500 ms after a 100
	 * ms delay. It is widened 2.3 times from its left edge when moving onto the posts tab and
	 * shrunk back when leaving it; an unknown list keeps the current offset.
	 */
	private void doLocationFlipingAnimation(ListView listView_aim) {
		final int fromXDelta = location_current_x;
		if (listView_aim == listView_dialog) {
			location_current_x = location_x_btn_dialog;
		} else if (listView_aim == listView_attention) {
			location_current_x = location_x_btn_attention;
		} else if (listView_aim == listView_fans) {
			location_current_x = location_x_btn_fans;
		} else if (listView_aim == list_buzz) {
			location_current_x = location_x_btn_mybuzz;
		}
		final int toXDelta = location_current_x;
		
		AnimationSet animSet = new AnimationSet(true) ;
		Animation3.paramAnimation(this, animSet) ;
		
		if (toXDelta == location_x_btn_mybuzz) {
			Animation scaleEnBig = new ScaleAnimation(1.0f, 2.3f, 1.0f, 1.0f, 0.0f, 0.0f) ;
			scaleEnBig.setDuration(500) ;
			scaleEnBig.setStartOffset(100) ;
			animSet.addAnimation(scaleEnBig) ;
		} else if (fromXDelta == location_x_btn_mybuzz) {
			Animation scaleEnSmall = new ScaleAnimation(2.3f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f) ;
			scaleEnSmall.setDuration(500) ;
			scaleEnSmall.setStartOffset(100) ;
			animSet.addAnimation(scaleEnSmall) ;
		}
		
		Animation translate = new TranslateAnimation(fromXDelta, toXDelta, 0, 0) ;
		translate.setDuration(500) ;
		translate.setStartOffset(100) ;
		animSet.addAnimation(translate) ;
		
		img_fliping.startAnimation(animSet) ;
	}

	protected void initHeader(View header1, View header2,
			View headerCustomer, LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
	}

	LinearLayout zi_layout ;
	Button zi_btn_add, zi_btn_submit ;
	EditText zi_et_content ;
	String third_type;
	/**
	 * Page size used for every posts request; a returned page of exactly this many entries is what
	 * signals that more may follow.
	 */
	int listCount = 8 ;
	/**
	 * The picture chosen for the next post; it is set only in onActivityResult and is used only
	 * when the add button's drawable has been cleared.
	 */
	File uploadImageFile = null ;

	/**
	 * 
	 * @param old_id id of the last loaded blog entry
	 * @return return -1:error; return 0:no pages; return 1:has more pages
	 */
	private int loadBlogNextPage(String old_id){
		// The request asks for listCount entries older than old_id. It blocks on the network and
		// returns -1 when the reply cannot be parsed as a JSON object, 0 when it has no entries,
		// and 1 only when the page is full.
		String responsePre = null ;
		try {
			params = PingRequests.pingBlogGetList(
					UserInfo.getUid(This), listCount+"", old_id, null, null);
			responsePre = HttpTool.sendRequest(params, 2) ;
		} catch (Exception e) {
			showError(e) ;
		}
		JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre) ;
		if (json_o == null) {
			return -1 ;
		} else {
			JSONObject json_obj_user = json_o.optJSONObject("user") ;
			JSONArray json_arr_weibo =json_o.optJSONArray("weibo") ;
			if (json_arr_weibo == null || json_arr_weibo.length() <= 0) {
				return 0 ;
			} else {
				int ret = 0 ;
				// Users from the new page are merged into the shared "user" object, overwriting
				// keys already there. The entries themselves go to the handler so they are
				// appended on the UI thread.
				JSONObject json_obj_root_user = jObjectBuzz.optJSONObject("user") ;
				
				Iterator<String> iter = json_obj_user.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						json_obj_root_user.put(key, json_obj_user.optJSONObject(key));
					} catch (JSONException e) {
						showError(e) ;
					}
				}
				
				responseHandler.sendMessage(responseHandler.obtainMessage(2012000012, json_arr_weibo)) ;

				showLog("json_arr_weibo.length()", json_arr_weibo.length()) ;
				if (json_arr_weibo.length() == listCount) {
					ret = 1 ;
				}
				return ret ;
			}
		}
	}
	
	/**
	 * Continues after the last loaded entry's weibo_id and reports each outcome to
	 * paginationHandler. A parse failure (-1) leaves hasFooter set so the next scroll retries,
	 * while an empty or short page (0) clears it so the footer callback stops paging.
	 */
	public void toNextPage() {
		showLog("toNextPage() !!!!") ;
		
		if (hasFooter) {
			paginationHandler(201200003, layout_listFooter) ;
			JSONArray json_arr_blog = jObjectBuzz.optJSONArray("weibo") ;
			int status = loadBlogNextPage(json_arr_blog.optJSONObject(json_arr_blog.length()-1).optString("weibo_id")) ;
			if (status == -1) {
				paginationHandler(201200004, layout_listFooter) ;
			} else if (status == 0) {
				paginationHandler(201200005, layout_listFooter) ;
				hasFooter = false ;
			} else if (status == 1) {
				paginationHandler(201200002, layout_listFooter) ;
			}
		}
	}
	
	/**
	 * Fetches up to listCount entries newer than new_id and builds the merged result in the new
	 * response object. The fresh entries come first, followed by the old ones, and the old users
	 * are copied over the new user object. The merged object then replaces jObjectBuzz, and an
	 * empty refresh message redraws the list. A reply with no entries changes nothing.
	 */
	private void loadBlogPrePage(String new_id){
		String responsePre = null ;
		try {
			params = PingRequests.pingBlogGetList(
					UserInfo.getUid(This), listCount+"", null, new_id, null);
			responsePre = HttpTool.sendRequest(params, 2) ;
		} catch (Exception e) {
			showError(e) ;
		}
		JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre) ;
		if (json_o != null) {
			// With nothing loaded yet, the response is adopted as is.
			if (jObjectBuzz == null) {
				jObjectBuzz=json_o ;
				responseHandler.sendEmptyMessage(2012000012) ;
			} else {
				JSONObject json_o_user = json_o.optJSONObject("user") ;
				JSONArray json_a_weibo = json_o.optJSONArray("weibo") ;
				if (json_a_weibo != null && json_a_weibo.length() > 0) {
					JSONArray json_a_root = jObjectBuzz.optJSONArray("weibo") ;
					JSONObject json_o_root = jObjectBuzz.optJSONObject("user") ;
					
					for (int i = 0; i < json_a_root.length(); i++) {
						json_a_weibo.put(json_a_root.optJSONObject(i)) ;
					}
					Iterator<String> iter = json_o_root.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							json_o_user.put(key, json_o_root.optJSONObject(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					jObjectBuzz=json_o ;
					responseHandler.sendEmptyMessage(2012000012) ;
				}
			}
		}
	}

	
	
	/**
	 * Shows a bottom-anchored dialog whose first three children are the album, camera and cancel
	 * buttons, in that order; each one dismisses the dialog before acting.
	 */
	private void loadDialogUploadImg() {
		LinearLayout layout_linear_getimg = (LinearLayout) LayoutInflater.from(
				This).inflate(R.layout.dialog_getimg, null);
		final Dialog dialog_upload = new Dialog(this, R.style.dialog_remove_edge);
		dialog_upload.show();
		Window window = dialog_upload.getWindow();
		window.setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		dialog_upload.setContentView(layout_linear_getimg);
		Button btn_album = (Button) layout_linear_getimg.getChildAt(0);
		Button btn_camera = (Button) layout_linear_getimg.getChildAt(1);
		Button btn_cancel = (Button) layout_linear_getimg.getChildAt(2);
		btn_camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});
		btn_album.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});
	}
	
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			 // Each result shows the picked picture as the add button's background and clears its
			 // compound drawable, which makes the submit handler upload uploadImageFile. Cancelled
			 // results leave the previous choice unchanged.
			 if (requestCode == 201200006) {
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); 
				zi_btn_add.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
				uploadImageFile = tmpAlbumFile ;
			} else if (requestCode == 201200007) {
				// The camera image is compressed into a bitmap only for display; the file itself
				// is what gets uploaded.
				Bitmap bitmap = getCompressFile(tmpCameraFile, 20) ;
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null); 
				zi_btn_add.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				uploadImageFile = tmpCameraFile ;
			}
		}
	}
}
