/*
 * Shows the live events as a gallery and the posts of the selected event as a list. Choosing an
 * event loads its title and address, its images and the first page of posts. Scrolling to the list
 * end fetches older pages. A 60-second poll and each successful post fetch newer posts and merge
 * them in front. Worker threads do all network calls and hand results to the UI thread through
 * responseHandler messages. They share jObjectBuzz, id, atlas_index and the inherited params
 * field, and each request reassigns params just before it is sent.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.R;
import cc.ralvifen.zlin.hibuzz.adapter.LiveBroadCastAtlasAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.LiveBroadCastImgAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsBuzzAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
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

/**
 * Fields here are read and replaced both on the UI thread and on worker threads. Only the poll and
 * the after-post refresh coordinate with each other, by locking on buzzPreHandler.
 */
public class LiveBroadCastActivity extends SectActivity {
	LinearLayout layout_top;
	RelativeLayout layout_next;
	TextView tv_title, tv_address;
	Gallery listView_atlas, listView_img;
	ListView list_buzz;
	Button btn_buzz_write, zi_btn_add, zi_btn_submit;
	LinearLayout layout_listFooter_container, layout_listFooter;
	LinearLayout zi_layout;
	EditText zi_et_content;

	/**
	 * Every view and adapter field is assigned in initialBtns, not in onCreate, so they must
	 * already be set when onCreate configures them.
	 */
	LiveBroadCastAtlasAdapter adapter_atlas;
	LiveBroadCastImgAdapter adapter_img;
	MeetingDetailsBuzzAdapter adapter_buzz;
	/**
	 * Gallery position of the last clicked event. loadBlogPrePage compares its captured copy with
	 * this field to drop a response for an event that is no longer selected.
	 */
	int atlas_index;
	/**
	 * Empty until an event is clicked; layout_next refuses to open details while it is empty. Each
	 * post request sends it.
	 */
	String id = "";// 活动编號
	/**
	 * Holds the current event's posts as a "weibo" array, newest first, plus a "user" object. It
	 * is null until the first page parses.
	 */
	JSONObject jObjectBuzz;
	/**
	 * Page size for every post request; only a page of exactly this size counts as possibly having
	 * more.
	 */
	int listCount = 6;// 每页显示数目
	/**
	 * Read from preferences at the end of onCreate. It picks which third-party publish follows a
	 * successful post, and no branch matches when the key is absent.
	 */
	String third_type;

	/**
	 * Created during construction, so its posts run on the UI thread; the object also serves as
	 * the lock for merging newer posts.
	 */
	Handler buzzPreHandler = new Handler();
	/**
	 * Polls every 60 seconds for posts newer than the first (newest) post shown. The request runs
	 * on a worker thread, and the next run is scheduled from that thread after every attempt, even
	 * a failed or empty one. With no posts loaded yet, nothing is fetched until the next tick.
	 * It shares a lock with the refresh after a post, so neither merges the posts the other added.
	 */
	Runnable buzzPreThread = new Runnable() {
		public void run() {
			// A poll in flight at onDestroy schedules one more tick, which ends the loop here.
			if (isDestroyed())
				return;
			new Thread() {
				public void run() {
					try {
						synchronized (buzzPreHandler) {
							if (jObjectBuzz != null) {
								JSONArray jsonBlog = jObjectBuzz.optJSONArray("weibo");
								if (jsonBlog != null && jsonBlog.length() > 0) {
									JSONObject jb = jsonBlog.optJSONObject(0);
									String weibo_id = jb.optString("weibo_id");
									// Passes the selection as it is now, so a reply that arrives
									// after the user switched events is discarded rather than
									// merged into the wrong list.
									loadBlogPrePage(weibo_id, atlas_index);
								}
							}
						}
					} catch (Exception e) {
						showError(e);
					}
					buzzPreHandler.postDelayed(buzzPreThread, 60000);
				}
			}.start();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_broadcast, -123456780);

		// Relies on initialBtns having assigned these galleries and adapters; onCreate assigns
		// none of them.
		listView_atlas.setAdapter(adapter_atlas);
		listView_atlas.setSpacing(0);

		listView_img.setAdapter(adapter_img);
		listView_img.setSpacing(getPxs(6));
		listView_img.setFadingEdgeLength(0);

		// Header and footer are added before setAdapter, which older Android versions require for
		// a ListView.
		list_buzz.addHeaderView(layout_top);
		list_buzz.addFooterView(layout_listFooter_container);
		list_buzz.setAdapter(adapter_buzz);
		// The scroll callback pages only while hasFooter is set, and that flag is set only after a
		// full page has arrived.
		RootAdapter.OSListener listener = adapter_buzz.new OSListener(new ListFooterCallBack() {
			@Override
			public void callBack() {
				if (hasFooter) {
					showLog("ListFooterCallBack.callback");
					toNextPage();
				}
			}
		});
		list_buzz.setOnScrollListener(listener);
		paginationHandler(0, null);
		// The first poll runs one minute after creation; later ticks are rescheduled by the poll
		// itself.
		buzzPreHandler.postDelayed(buzzPreThread, 60000);

		prefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
		third_type = prefs.getString("third_type", "");

	}

	public void myClickHandler(View target) {
	}

	@Override
	public void initialBtns() {
		// The top section is inflated without a parent because it becomes the list header, so its
		// views are looked up inside it rather than in the content view.
		layout_top = (LinearLayout) LayoutInflater.from(This).inflate(R.layout.live_broadcast_top, null);
		layout_next = (RelativeLayout) layout_top.findViewById(R.id.live_broadcast_layout_next);
		listView_atlas = (Gallery) layout_top.findViewById(R.id.live_broadcast_listView_atlas);
		listView_img = (Gallery) layout_top.findViewById(R.id.live_broadcast_listView_img);
		tv_title = (TextView) layout_top.findViewById(R.id.live_broadcast_tv_title);
		tv_address = (TextView) layout_top.findViewById(R.id.live_broadcast_tv_address);

		list_buzz = (ListView) findViewById(R.id.live_broadcast_listView_buzz);

		btn_buzz_write = (Button) findViewById(R.id.live_broadcast_buzz_write);
		zi_layout = (LinearLayout) findViewById(R.id.zi_layout);
		zi_btn_add = (Button) findViewById(R.id.zi_btn_add);
		zi_et_content = (EditText) findViewById(R.id.zi_et_content);
		zi_btn_submit = (Button) findViewById(R.id.zi_btn_submit);

		adapter_atlas = new LiveBroadCastAtlasAdapter(this);
		adapter_img = new LiveBroadCastImgAdapter(this);
		adapter_buzz = new MeetingDetailsBuzzAdapter(this);
		layout_listFooter_container = generateListFooter();
		// The footer layout is the container's first child; handleResponse later toggles its own
		// children by index.
		layout_listFooter = (LinearLayout) layout_listFooter_container.getChildAt(0);
	}

	@Override
	public void initialListener() {
		layout_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (id == null || id.length() == 0) {
					showText("没有选择任何活动!");
				} else {
					// The details screen receives the event id as a one-element String array under
					// "ARGS".
					String[] args = { id };
					Intent intent = new Intent();
					intent.setClass(This, MeetingDetailsActivity.class);
					intent.putExtra("ARGS", args);
					startActivity(intent);
				}
			}
		});
		// add_blog
		zi_btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only text count as empty, which shows an error on the
				// field instead of posting.
				final String content = zi_et_content.getText().toString().trim();
				if (content.length() == 0) {
					zi_et_content.setError("内容不能为空 !");
				} else {
					toggleDismis(zi_et_content);
					zi_layout.setVisibility(View.GONE);
					btn_buzz_write.setVisibility(View.VISIBLE);
					if (content.length() != 0) {
						// Index 0 is the left drawable. The write button sets a placeholder there,
						// and onActivityResult clears it once an image is picked, so null here
						// means an image is attached.
						final Drawable leftDraw = zi_btn_add.getCompoundDrawables()[0];
						showDialogDefault();
						new Thread() {
							public void run() {
								String response = null;
								String filePath = null;
								try {
									// A stale uploadImageFile is ignored while the placeholder
									// drawable is present, so a reopened panel posts text only
									// until a new image is chosen.
									if (leftDraw == null && uploadImageFile != null) {
										// 添加图片
										params = PingRequests.pingBlogWriteImg(UserInfo.getUid(This), id, content);
										response = HttpToolMulti.sendRequest(params, uploadImageFile);
										// Kept for the third-party publish below; it stays null
										// for a text-only post.
										filePath = uploadImageFile.getPath();
									} else {
										// 纯文字
										params = PingRequests.pingBlogWrite(UserInfo.getUid(This), id, content);
										response = HttpTool.sendRequest(params, 2);
									}
								} catch (Exception e) {
									showError(e);
								}
								// The dialog is dismissed before the result is examined, and on
								// every path, including an exception that left response null.
								dismissDialogDefault();
								// The reply "-1" reports a bad image format, while null or "0"
								// reports a failed upload. Any other reply counts as success, and
								// the dialogs for all three are shown through responseHandler
								// rather than from this worker thread.
								if ("-1".equals(response)) {
									Message msg = responseHandler.obtainMessage(201200009, "图片格式错误 !");
									responseHandler.sendMessage(msg);
								} else if (response == null || "0".equals(response)) {
									Message msg = responseHandler.obtainMessage(201200009, "微博上传失败 !");
									responseHandler.sendMessage(msg);
								} else {
									responseHandler.sendEmptyMessage(2012000010);
									// Third-party publishing runs on this worker thread and only
									// after a successful upload. Its failure does not undo the
									// post.
									try {
										// 发送到第三方平台
										if (third_type.equals("third_QQ")) {
											showLog("qq publish filePath:", filePath);
											publishQQblog(content, filePath);
										} else if (third_type.equals("third_SINA")) {
											showLog("sn publish filePath:", filePath);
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
		btn_buzz_write.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zi_layout.setVisibility(View.VISIBLE);
				// Restores the placeholder left drawable and a transparent background, which also
				// clears any earlier image preview and returns the submit check to text-only.
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_zi_add, 0, 0, 0);
				zi_btn_add.setBackgroundColor(Color.TRANSPARENT);// 透明色
				btn_buzz_write.setVisibility(View.GONE);
				zi_et_content.requestFocus();
				toggleEditText();
			}
		});
		zi_btn_add.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Picking an image is offered only when storage is available; otherwise only a
				// short message appears.
				if (MActivity.detectSDCardAvailability() == false) {
					showTextShort("sd卡读取错误, 无法添加图片!");
				} else {
					toggleDismis(zi_et_content);
					loadDialogUploadImg();
				}
			}
		});
		// listView_atlas
		listView_atlas.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selection only highlights an item; loading happens on click.
				adapter_atlas.setSelectedItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		listView_atlas.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long pid) {
				// Updated even when the same event is clicked again, before the id check decides
				// whether anything reloads.
				atlas_index = position;
				// 點擊 Activity
				String tmpId = jarray.optJSONObject(position).optString("id");
				// Clicking the already-loaded event sends no requests; only a different id
				// refreshes info, images and posts.
				if (tmpId == null || tmpId.equals(id) == false) {
					id = tmpId;

					params = PingRequests.pingLiveBroadcastInfo(id);
					// The three requests below run independently, and each completes its own part
					// of the header or list.
					runHttpDefault(params, new HttpCallBack() {
						@Override
						public void callBack(String response) {
							final JSONObject tmpObject = MjsonFormat.formatSimpleObject(response);
							if (tmpObject == null) {
								postString("获取活动信息失败!");
							} else {
								httpHandler.post(new Runnable() {
									public void run() {
										tv_title.setText(tmpObject.optString("title"));
										tv_address.setText(tmpObject.optString("address"));
									}
								});
							}
						}
					});

					params = PingRequests.pingLiveBroadcastImg(id);
					runHttpPure(params, new HttpCallBack() {
						@Override
						public void callBack(String response) {
							// A null reply or an empty image array hides the image gallery. A
							// non-empty one sets the adapter data and shows the gallery again if
							// it was hidden.
							if (response == null) {
								if (listView_img.getVisibility() == View.VISIBLE) {
									httpHandler.post(new Runnable() {
										public void run() {
											listView_img.setVisibility(View.GONE);
										}
									});
								}
							} else {
								final JSONArray tmpArray = MjsonFormat.formatSimpleArray(response);
								if (tmpArray == null || tmpArray.length() == 0) {
									if (listView_img.getVisibility() == View.VISIBLE) {
										httpHandler.post(new Runnable() {
											public void run() {
												listView_img.setVisibility(View.GONE);
											}
										});
									}
								} else {
									adapter_img.setData(tmpArray);
									responseHandler.post(new Runnable() {
										public void run() {
											if (listView_img.getVisibility() == View.GONE) {
												listView_img.setVisibility(View.VISIBLE);
											}
											adapter_img.notifyDataSetChanged();
										}
									});
								}
							}
						}
					});

					// Neither an older nor a newer bound is given, so this asks for the newest
					// page, which message 2012000011 parses.
					params = PingRequests.pingBlogGetList(UserInfo.getUid(This), listCount + "", null,
							null, id);
					runHttpPure(params, new HttpCallBack() {
						@Override
						public void callBack(String response) {
							responseHandler.sendMessage(responseHandler.obtainMessage(2012000011, response));
						}
					});
				}
			}
		});
	}

	@Override
	protected void handleLastActivity() {
		params = PingRequests.pingLiveBroadcast();// 活动
		runHttpProgress(params, new HttpCallBack() {
			@Override
			public void callBack(String response) {
				// The array may be null when parsing fails; message 1 reports that case.
				responseHandler.sendMessage(responseHandler.obtainMessage(1,
						MjsonFormat.formatSimpleArray(response)));
			}
		});
	}

	@Override
	protected void handleResponse() {
		responseHandler = new Handler() {
			public void handleMessage(Message msg) {
				// With events loaded, the handler auto-clicks position 1 when there are two or
				// more and position 0 when there is one. With three events the second is loaded,
				// and with one event the only one is.
				if (msg.what == 1) {
					jarray = (JSONArray) msg.obj;
					if (jarray == null) {
						getDialogShowProgress("解析数据失败!");
					} else {
						discardProgress();
						adapter_atlas.setData(jarray);
						adapter_atlas.notifyDataSetChanged();
						showLog("listView_atlas.getCount() ", listView_atlas.getCount());
						if (listView_atlas.getCount() > 1) {
							listView_atlas.performItemClick(null, 1, 1);
							listView_atlas.setSelection(1);
						} else if (listView_atlas.getCount() > 0) {
							listView_atlas.performItemClick(null, 0, 0);
						}
					}
				} else if (msg.what == 201200009) {
					String content = (String) msg.obj;
					getDialogShow(content, "确定", null);
				} else if (msg.what == 2012000010) {
					// After a successful post the list jumps to the top and the input is cleared.
					// A worker then fetches posts newer than the newest shown one.
					list_buzz.setSelection(0);
					getDialogShow("微博发布成功 !", "确定", null);
					zi_et_content.setText("");
					new Thread() {
						public void run() {
							String weibo_id = null;
							try {
								synchronized (buzzPreHandler) {
									if (jObjectBuzz != null) {
										JSONArray jsonBlog = jObjectBuzz.optJSONArray("weibo");
										if (jsonBlog != null && jsonBlog.length() > 0) {
											JSONObject jb = jsonBlog.optJSONObject(0);
											weibo_id = jb.optString("weibo_id");
										}
									}
									// Unlike the poll, this runs even with no posts loaded. A null
									// weibo_id then asks for the newest page, which
									// loadBlogPrePage adopts whole if jObjectBuzz is null.
									loadBlogPrePage(weibo_id, atlas_index);
								}
							} catch (Exception e) {
								showError(e);
							}
						}
					}.start();
				} else if (msg.what == 2012000011) {
					String response = (String) msg.obj;
					// Resets the footer to its hidden loading state before the new event's first
					// page is applied, and paging stays off unless that page is full.
					layout_listFooter.setVisibility(View.GONE);
					layout_listFooter.getChildAt(0).setVisibility(View.VISIBLE);
					layout_listFooter.getChildAt(1).setVisibility(View.GONE);
					((TextView) layout_listFooter.getChildAt(2)).setText("获取下10条信息...");
					hasFooter = false;
					if (response != null) {
						jObjectBuzz = MjsonFormat.formatSimpleObject(response);
						if (jObjectBuzz != null) {
							adapter_buzz.setData(jObjectBuzz);
							adapter_buzz.notifyDataSetChanged();
							int weiboCount = jObjectBuzz.optJSONArray("weibo").length();
							// With listCount 6, a reply of 6 posts shows the footer and enables
							// paging. A reply of 4 leaves both off.
							if (weiboCount == listCount) {
								showLog("list_buzz.getCount()", list_buzz.getCount());
								hasFooter = true;
								layout_listFooter.setVisibility(View.VISIBLE);
							}
						}
					}
				} else if (msg.what == 2012000012) {
					try {
						// A next page is appended here, on the UI thread, as the list requires.
						for (int i = 0; msg.obj != null && i < ((JSONArray) msg.obj).length(); i++) {
							jObjectBuzz.optJSONArray("weibo").put(((JSONArray) msg.obj).optJSONObject(i));
						}
						adapter_buzz.setData(jObjectBuzz);
						adapter_buzz.notifyDataSetChanged();
					} catch (Exception e) {
						showError(e);
					}
				}
			}
		};
	}

	protected void initHeader(final View header1, View header2, View headerCustomer,
			LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		// Keeps the base header setup and only swaps the first header's background.
		header1.setBackgroundResource(R.drawable.sect_header1_bg_red);
	}

	// 加载下一页
	public void toNextPage() {
		showLog("toNextPage() !!!!");
		if (hasFooter) {
			// The oldest shown post's id is the bound for the next request.
			paginationHandler(201200003, layout_listFooter);
			JSONArray json_arr_weibo = jObjectBuzz.optJSONArray("weibo");
			int status = loadBlogNextPage(json_arr_weibo.optJSONObject(json_arr_weibo.length() - 1).optString(
					"weibo_id"));
			// On a parse failure (-1) hasFooter stays set, so a later scroll retries. A short or
			// empty page (0) turns paging off, and a full page (1) leaves it on.
			if (status == -1) {
				paginationHandler(201200004, layout_listFooter);
			} else if (status == 0) {
				paginationHandler(201200005, layout_listFooter);
				hasFooter = false;
			} else if (status == 1) {
				paginationHandler(201200002, layout_listFooter);
			}
		}
	}

	/**
	 * Requests up to listCount posts newer than new_id and merges them in front of the current
	 * list on the calling worker thread.
	 */
	private void loadBlogPrePage(String new_id, int atlas_index) {
		String responsePre = null;
		try {
			params = PingRequests.pingBlogGetList(UserInfo.getUid(This), listCount + "", null,
					new_id, id);
			responsePre = HttpTool.sendRequest(params, 2);
		} catch (Exception e) {
			showError(e);
		}
		// Compares the field with the value captured when the request was scheduled; a mismatch
		// means the user picked another event meanwhile.
		if (this.atlas_index != atlas_index) {
			showLog("atlas_index != atlas_index");
		} else {
			JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre);
			if (json_o != null) {
				if (jObjectBuzz == null) {
					jObjectBuzz = json_o;
					responseHandler.sendEmptyMessage(2012000012);
				} else {
					JSONObject json_o_user = json_o.optJSONObject("user");
					JSONArray json_a_weibo = json_o.optJSONArray("weibo");
					if (json_a_weibo != null && json_a_weibo.length() > 0) {
						JSONArray json_a_root = jObjectBuzz.optJSONArray("weibo");
						JSONObject json_o_root = jObjectBuzz.optJSONObject("user");
						JSONObject temp_obj = null;
						// Existing posts are appended after the new ones, keeping newest-first
						// order. If [c,b,a] is shown and [e,d] arrives, the list becomes
						// [e,d,c,b,a].
						for (int i = 0; i < json_a_root.length(); i++) {
							temp_obj = json_a_root.optJSONObject(i);
							json_a_weibo.put(temp_obj);
						}
						// Existing user entries are copied into the new reply's user object, so
						// they win over entries with the same key in the reply.
						Iterator<String> iter = json_o_root.keys();
						String key = null;
						while (iter.hasNext()) {
							key = iter.next();
							try {
								json_o_user.put(key, json_o_root.optJSONObject(key));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The merged reply replaces jObjectBuzz. The UI message only asks the
						// adapter to refresh from it.
						jObjectBuzz = json_o;
						responseHandler.sendEmptyMessage(2012000012);
					}
				}
			}
		}
	}

	/**
	 * Fetches the page older than old_id, which the UI thread appends to jObjectBuzz. It returns -1
	 * when the response does not parse, 0 when the page is empty or shorter than listCount, and 1
	 * on a full page, since only a full page can have more after it.
	 */
	private int loadBlogNextPage(String old_id) {
		String responsePre = null;
		try {
			params = PingRequests.pingBlogGetList(UserInfo.getUid(This), listCount + "", old_id, null,
					id);
			responsePre = HttpTool.sendRequest(params, 2);
		} catch (Exception e) {
			showError(e);
		}
		JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre);
		int status = -1;// 获取异常！（-1;获取异常，0;没有更多，1;还有更多）
		if (json_o != null) {
			status = 0;
			JSONObject json_obj_user = json_o.optJSONObject("user");
			JSONArray json_arr_weibo = json_o.optJSONArray("weibo");
			if (json_arr_weibo != null && json_arr_weibo.length() > 0) {
				// Here the reply's user entries are copied into the existing object, the reverse
				// of the direction in loadBlogPrePage.
				JSONObject json_obj_root_user = jObjectBuzz.optJSONObject("user");
				Iterator<String> iter = json_obj_user.keys();
				String key = null;
				while (iter.hasNext()) {
					key = iter.next();
					try {
						json_obj_root_user.put(key, json_obj_user.optJSONObject(key));
					} catch (JSONException e) {
						showError(e);
					}
				}
				// The posts go to the UI thread to be appended there rather than changing
				// jObjectBuzz on this thread.
				responseHandler.sendMessage(responseHandler.obtainMessage(2012000012, json_arr_weibo));
				showLog("json_arr_weibo.length()", json_arr_weibo.length());
				// With listCount 6, a reply of 6 posts returns 1 and one of 3 returns 0.
				if (json_arr_weibo.length() == listCount) {
					status = 1;
				}
			}
		}
		return status;
	}

	// 添加圖片
	File uploadImageFile = null;

	private void loadDialogUploadImg() {
		LinearLayout layout_linear_getimg = (LinearLayout) LayoutInflater.from(This).inflate(R.layout.dialog_getimg, null);
		final Dialog dialog_upload = new Dialog(this, R.style.dialog_remove_edge);
		dialog_upload.show();// 必须放在如下语句之前
		Window window = dialog_upload.getWindow();
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);// 宽度填满
		window.setGravity(Gravity.BOTTOM);// 底端对齐
		dialog_upload.setContentView(layout_linear_getimg);

		// The dialog layout's children are taken by index: album first, then camera, then cancel.
		Button btn_album = (Button) (layout_linear_getimg.getChildAt(0));
		Button btn_camera = (Button) (layout_linear_getimg.getChildAt(1));
		Button btn_cancel = (Button) (layout_linear_getimg.getChildAt(2));
		btn_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});
		btn_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Clearing the left drawable is what marks an image as attached for submit. The album
			// file itself is shown as the button background.
			if (requestCode == 201200006) {
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				zi_btn_add.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
				// 获取文件
				uploadImageFile = tmpAlbumFile;
			} else if (requestCode == 201200007) {
				// The compressed bitmap serves only as the preview; the uncompressed camera file
				// is what gets uploaded.
				Bitmap bitmap = getCompressFile(tmpCameraFile, 20);// 分辨率压缩
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				zi_btn_add.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				uploadImageFile = tmpCameraFile;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending poll tick before the base teardown.
		buzzPreHandler.removeCallbacks(buzzPreThread);
		super.onDestroy();
	}

}
