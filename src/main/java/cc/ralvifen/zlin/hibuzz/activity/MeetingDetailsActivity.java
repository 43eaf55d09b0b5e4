/*
 * Shows one meeting's details as four switchable lists: brief, posts, attendees and docents. All
 * four share a single inflated header that holds the meeting info, the nav buttons and the
 * join/follow checkboxes. Network callbacks and worker threads report back by sending coded
 * messages to responseHandler, whose handleMessage updates views on the UI thread. The post list
 * loads its first page when its tab opens, then polls for newer posts every 60 s and fetches older
 * pages from the list footer. All of these merge into the shared jObjectBuzz, and a refresh
 * message then redraws the adapter. The header's share checkbox toggles a share panel, and a
 * compose panel sends a post with an optional picked image, held in uploadImageFile.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import books.activity.animation.ViewAnimationListener;

import cc.ralvifen.zlin.hibuzz.R;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsAttendeeAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsBriefAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsBuzzAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingDetailsDocentAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.MeetingListAdapter;
import cc.ralvifen.zlin.hibuzz.adapter.RootAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.service.PushNoteService;
import cc.ralvifen.zlin.hibuzz.u.functions.Animation3;
import cc.ralvifen.zlin.hibuzz.u.tool.CalendarDemo;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.u.tool.ThreadExecutorHelper;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.HttpToolMulti;
import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.MinTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.AlertDialogCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议详情: 简介, 微博, 参会人员, 讲师四个列表
 */
public class MeetingDetailsActivity extends SectActivity {
	ImageView iv_cover;
	TextView tv_icon, tv_title, tv_time, tv_chair, tv_cost, tv_enjoy, tv_join;

	LinearLayout layout_listFooter_container, layout_listFooter, zi_layout;

	ListView list_brief, list_buzz, list_attendee, list_docent;
	ProgressBar progress_list;

	MeetingDetailsBriefAdapter adapter_brief;
	MeetingDetailsDocentAdapter adapter_docent;
	MeetingDetailsAttendeeAdapter adapter_attendee;
	MeetingDetailsBuzzAdapter adapter_buzz;

	Button current_btn, btn_nav_buzz, btn_buzz_write, zi_btn_add, zi_btn_submit;
	View back;
	EditText zi_et_content;
	LinearLayout layout_nav, layout_gallery;
	RelativeLayout layout_details_layout_top = null;

	ListView current_listView;
	CheckBox cbox_joined, cbox_enjoy, header2_right;
	Button header2_title;
	/**
	 * id is the meeting id, taken from the first ARGS extra. share, email_title and email_content
	 * come from the details response and are the texts the share panel sends.
	 */
	String id, share, third_type, email_title, email_content;
	/**
	 * Current post list: a "weibo" array, newest first, plus a "user" object keyed by user. The
	 * poller and the post refresh replace it, and handler code 2012000012 appends older pages to
	 * it.
	 */
	JSONObject jObjectBuzz;
	/**
	 * listCount is the page size for every post request; a page of exactly 6 is read as "there may
	 * be more". progress_list_gone is only a message code that tells responseHandler to hide
	 * progress_list.
	 */
	int listCount = 6, type, progress_list_gone = 20120730;
	/**
	 * isUpdate turns true after a successful join or follow change; with fromMine it makes the
	 * back action open MeetingListMineActivity instead of just finishing.
	 */
	boolean isUpdate = false, fromMine = false;
	/**
	 * isEnjoy tracks whether the user currently follows, so a later join can also take one off the
	 * follow count. isCostExplain is set when cost is neither 0 nor 1 and changes the join success
	 * text.
	 */
	boolean isEnjoy = false, isCostExplain = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromMine = getIntent().getBooleanExtra("fromMine", false);
		// Precondition: the launching Intent must carry a String array extra "ARGS" with the
		// meeting id first, or this line throws.
		id = getIntent().getStringArrayExtra("ARGS")[0];
		setContentView(R.layout.meeting_details, -123456781);

		// The lists and adapters used from here on must already be assigned once setContentView
		// returns. The same header instance is added to every list, so the meeting info and nav
		// buttons appear above whichever list is visible.
		list_brief.addHeaderView(layout_details_layout_top);
		list_brief.setAdapter(adapter_brief);


		list_buzz.addHeaderView(layout_details_layout_top);
		// Only the post list gets the paging footer; toNextPage drives its state.
		list_buzz.addFooterView(layout_listFooter_container);
		list_buzz.setAdapter(adapter_buzz);

		list_attendee.addHeaderView(layout_details_layout_top);
		list_attendee.setAdapter(adapter_attendee);

		list_docent.addHeaderView(layout_details_layout_top);
		list_docent.setAdapter(adapter_docent);

		// The brief list starts visible, which matches current_listView and current_btn (set in
		// initialNavigate) both pointing at the brief tab.
		list_buzz.setVisibility(View.GONE);
		list_attendee.setVisibility(View.GONE);
		list_docent.setVisibility(View.GONE);

		current_listView = list_brief;
		prefs = getSharedPreferences("setting", MODE_PRIVATE);
		// third_type decides, after a successful post, which linked account the post is also
		// published to; the "" default matches neither branch.
		third_type = prefs.getString("third_type", "");

		paginationHandler(0, null);

		// A server time of 0 means it is not yet known, so it is fetched off the UI thread.
		if (UserInfo.getServerTime() == 0)
			ThreadExecutorHelper.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					updateSystemTime();
				}
			});
	}

	/**
	 * Swaps the visible list and the nav highlight, and does nothing if the requested list is
	 * already shown. Callers that load data (the post, attendee and docent tabs) call this first
	 * and then start their request.
	 */
	public void doSwitchListView(ListView listView, Button button) {
		if (current_listView == listView)
			return;

		// Hides a progress bar still showing for the tab being left; that tab's load still sends
		// progress_list_gone when it finishes.
		if (progress_list.getVisibility() == View.VISIBLE)
			progress_list.setVisibility(View.GONE);

		current_btn.setTextColor(getResources().getColor(R.color.app_meeting_details_nav_unselect));
		current_listView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		button.setTextColor(getResources().getColor(R.color.app_meeting_details_nav_select));

		if (listView == list_brief)
			layout_nav.setBackgroundResource(R.drawable.meeting_details_nav_brief);
		else if (listView == list_buzz)
			layout_nav.setBackgroundResource(R.drawable.meeting_details_nav_buzz);
		else if (listView == list_attendee)
			layout_nav.setBackgroundResource(R.drawable.meeting_details_nav_attendee);
		else if (listView == list_docent)
			layout_nav.setBackgroundResource(R.drawable.meeting_details_nav_docent);

		// current_listView has not been reassigned yet, so this tests the tab being left: leaving
		// the post tab with the compose panel open hides the keyboard and panel and brings back
		// the write button.
		if (current_listView == list_buzz) {
			showLog("current_listView == list_buzz");
			if (zi_layout.getVisibility() == View.VISIBLE) {
				showLog("zi_layout.getVisibility() == View.VISIBLE");
				toggleDismis(zi_et_content);
				zi_layout.setVisibility(View.GONE);
				btn_buzz_write.setVisibility(View.VISIBLE);
			}
		}
		// Assigned last, because the checks above need the old tab.
		current_btn = button;
		current_listView = listView;
	}

	/**
	 * Logs out: it clears isRegister, returns to AppEntryActivity with CLEAR_TOP, stops
	 * PushNoteService and resets the UserInfo flags. commit() writes synchronously, so the flag is
	 * saved before the next screen starts.
	 */
	public void outOfLogin() {
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean("isRegister", false);
		editor.commit();

		Intent intent = new Intent(This, AppEntryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		Intent service = new Intent(This, PushNoteService.class);
		stopService(service);
		UserInfo.setStartService(false);
		UserInfo.setLogin(false);
	}

	SharedPreferences prefs_qq = null, prefs_sn = null;

	/**
	 * Click handler for the share panel items. Each branch calls header2_right.performClick(),
	 * which toggles the share checkbox; with the panel open, this unchecks it and slides the panel
	 * away.
	 */
	public void myClickHandler(View target) {
		switch (target.getId()) {
			case R.id.meeting_details_tv_share_sms:
				header2_right.performClick();
				MinTool.sendMsg(this, share);
				break;
			case R.id.meeting_details_tv_share_mail:
				header2_right.performClick();
				MinTool.sendEmail(this, "", email_title, email_content);
				break;
			case R.id.meeting_details_tv_share_calendar:
				try {
					CalendarDemo calendarDemo = new CalendarDemo(this);
					// sTime arrives in seconds and Calendar needs milliseconds, e.g. 90 becomes
					// 90000.
					Long sTime = jobject.optLong("sTime") * 1000;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(sTime));
					calendarDemo.writeEventCalendar(calendar, jobject.optString("title"), share);
					getDialogShow("事件已经添加到日历", "确定", null);
				} catch (Exception e) {
					// Any failure here, including a device with no calendar provider, only shows a
					// toast; the panel still closes below.
					showTextShort("缺少日历Provider,无法添加日历事件 !");
				}
				header2_right.performClick();
				break;
			case R.id.meeting_details_tv_share_sina:
				if (prefs_sn == null)
					prefs_sn = getSharedPreferences("setting_sn", MODE_PRIVATE);
				String token_sn = prefs_sn.getString("third_access_token", "");
				if (null != token_sn && token_sn.length() > 0) {
					showDialogDefault();
					// Publishing runs on a worker thread. The outcome text travels to
					// responseHandler as code 201200009, which shows it in a dialog, so the UI is
					// only touched on the main thread.
					new Thread() {
						public void run() {
							String content;
							try {
								publishSNblog(share, null);
								dismissDialogDefault();
								content = "分享成功 !";
							} catch (Exception e) {
								content = "分享失败 !";
								dismissDialogDefault();
							}
							responseHandler.sendMessage(responseHandler.obtainMessage(201200009, content));
						}
					}.start();
				} else {
					// With no stored token the post cannot be shared, so the user is offered
					// outOfLogin to sign in again with that account.
					getDialogShow("尚未关联到新浪微博, 无法分享, 是否重新使用新浪微博登陆? ",
							"重新登陆", "取消", new AlertDialogCallBack() {
								@Override
								public void callBack() {
									outOfLogin();
								}
							});
				}
				header2_right.performClick();
				break;
			case R.id.meeting_details_tv_share_qq:
				if (prefs_qq == null)
					prefs_qq = getSharedPreferences("setting_qq", MODE_PRIVATE);
				// Same flow as the branch above, but for the "setting_qq" account and
				// publishQQblog.
				final String token = prefs_qq.getString("third_access_token", "");
				if (token != null && token.length() > 0) {
					showDialogDefault();
					new Thread() {
						@Override
						public void run() {
							String content;
							try {
								publishQQblog(share, null);
								dismissDialogDefault();
								content = "分享成功 !";
							} catch (Exception e) {
								dismissDialogDefault();
								content = "分享失败 !";
							}
							responseHandler.sendMessage(responseHandler.obtainMessage(201200009, content));
						}
					}.start();
				} else {
					getDialogShow("尚未关联到腾讯微博, 无法分享, 是否重新使用腾讯微博登陆? ",
							"重新登陆", "取消", new AlertDialogCallBack() {
								@Override
								public void callBack() {
									outOfLogin();
								}
							});
				}
				header2_right.performClick();
				break;
		}
	}

	@Override
	public void initialBtns() {
		// Views of the activity layout are looked up directly. Views in the separately inflated
		// header must be found through layout_details_layout_top, because the header is not part
		// of the content view.
		list_brief = (ListView) findViewById(R.id.meeting_details_listview_brief);
		list_buzz = (ListView) findViewById(R.id.meeting_details_listview_buzz);
		list_attendee = (ListView) findViewById(R.id.meeting_details_listview_attendee);
		list_docent = (ListView) findViewById(R.id.meeting_details_listview_docent);
		progress_list = (ProgressBar) findViewById(R.id.meeting_details_list_progress);

		adapter_brief = new MeetingDetailsBriefAdapter(this);
		adapter_attendee = new MeetingDetailsAttendeeAdapter(This);
		adapter_docent = new MeetingDetailsDocentAdapter(This);
		adapter_buzz = new MeetingDetailsBuzzAdapter(This);

		layout_details_layout_top = (RelativeLayout) LayoutInflater.from(This).inflate(R.layout.meeting_details_top, null);
		layout_nav = (LinearLayout) layout_details_layout_top.findViewById(R.id.meeting_details_layout_nav);
		layout_gallery = (LinearLayout) findViewById(R.id.meeting_layout_gallery);

		btn_buzz_write = (Button) findViewById(R.id.meeting_details_buzz_write);
		zi_et_content = (EditText) findViewById(R.id.zi_et_content);
		zi_btn_add = (Button) findViewById(R.id.zi_btn_add);
		zi_btn_submit = (Button) findViewById(R.id.zi_btn_submit);
		zi_layout = (LinearLayout) findViewById(R.id.zi_layout);

		tv_title = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_title);
		tv_time = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_time);
		tv_chair = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_chair);
		tv_cost = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_cost);
		tv_enjoy = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_enjoy);
		tv_join = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_join);
		tv_icon = (TextView) layout_details_layout_top.findViewById(R.id.meeting_details_tv_icon);

		cbox_joined = (CheckBox) layout_details_layout_top.findViewById(R.id.meeting_details_cbox_join);
		cbox_enjoy = (CheckBox) layout_details_layout_top.findViewById(R.id.meeting_details_cbox_enjoy);

		// The footer container is what the list holds; its first child is the part that the paging
		// code shows and updates.
		layout_listFooter_container = generateListFooter();
		layout_listFooter = (LinearLayout) layout_listFooter_container.getChildAt(0);
	}

	// 每分钟拉取一次比当前第一条更新的微博
	// It shares a lock with the refresh after a post, so neither merges the posts the other added.
	Runnable buzzPreThread = new Runnable() {
		// Each tick is started from the main-thread Handler, but the request itself runs on a new
		// thread.
		@Override
		public void run() {
			// A poll in flight at onDestroy schedules one more tick, which ends the loop here.
			if (isDestroyed())
				return;
			new Thread() {
				public void run() {
					try {
						synchronized (buzzPreHandler) {
							if (null != jObjectBuzz) {
								JSONArray jsonBlog = jObjectBuzz.optJSONArray("weibo");
								if (jsonBlog != null && jsonBlog.length() > 0) {
									// The newest post id (index 0) is the lower bound, so only
									// posts newer than it are fetched.
									String weibo_id = jsonBlog.optJSONObject(0).optString("weibo_id");
									loadBlogPrePage(weibo_id);
								}
							}
						}
					} catch (Exception e) {
						showError(e);
					}
					// Reschedules itself whether or not the fetch succeeded, so errors do not end
					// the polling. The first tick is posted when the first page arrives (code
					// 2012000011).
					buzzPreHandler.postDelayed(buzzPreThread, 60000);
				}
			}.start();
		}
	};
	/**
	 * Created during construction on the main thread, so its posts run on the main looper; it also
	 * serves as the lock object for jObjectBuzz merges.
	 */
	Handler buzzPreHandler = new Handler();

	@Override
	public void initialListener() {
		super.initialListener();
		initialNavigate();

		// Joining hides the follow box. Un-joining clears the follow box and shows it again.
		// setChecked does not fire cbox_enjoy's click listener, so no follow request is sent from
		// here.
		cbox_joined.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbox_enjoy.setVisibility(View.INVISIBLE);
				} else {
					if (cbox_enjoy.isChecked())
						cbox_enjoy.setChecked(false);
					cbox_enjoy.setVisibility(View.VISIBLE);
				}
			}
		});

		// onClick runs after the box has toggled, so isChecked is the state the user asked for.
		// (null, null) requests a join and (null, "1") cancels one.
		cbox_joined.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbox_joined.isChecked()) {
					runHttpPureDialog(PingRequests.pingMeetingListActionEvent(
							UserInfo.getUid(This), id, null, null), new HttpCallBack() {
						@Override
						public void callBack(String response) {
							final Message msg = responseHandler.obtainMessage(2000, response);
							if (response == null) {
								// A null response becomes Integer.MIN_VALUE, which responseHandler
								// shows as a connection failure. Otherwise arg1/arg2 carry the
								// action and cancel flags.
								msg.what = Integer.MIN_VALUE;
								msg.obj = "连接失败!";
							} else {
								msg.what = 2000;
								msg.arg1 = 0;
								msg.arg2 = 0;
								msg.obj = response;
							}
							responseHandler.sendMessage(msg);
						}
					});
				} else {
					runHttpPureDialog(PingRequests.pingMeetingListActionEvent(
							UserInfo.getUid(This), id, null, "1"), new HttpCallBack() {
						@Override
						public void callBack(String response) {
							final Message msg = responseHandler.obtainMessage(2000, response);
							if (response == null) {
								msg.what = Integer.MIN_VALUE;
								msg.obj = "连接失败!";
							} else {
								msg.what = 2000;
								msg.arg1 = 0;
								msg.arg2 = 1;
								msg.obj = response;
							}
							responseHandler.sendMessage(msg);
						}
					});
				}
			}
		});
		// Follow requests put "1" in the third argument; "1" in the fourth cancels, as with
		// joining.
		cbox_enjoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cbox_enjoy.isChecked()) {
					runHttpPureDialog(PingRequests.pingMeetingListActionEvent(
							UserInfo.getUid(This), id, "1", null), new HttpCallBack() {
						@Override
						public void callBack(String response) {
							final Message msg = responseHandler.obtainMessage(2000, response);
							if (response == null) {
								msg.what = Integer.MIN_VALUE;
								msg.obj = "连接失败!";
							} else {
								msg.what = 2000;
								msg.arg1 = 1;
								msg.arg2 = 0;
								msg.obj = response;
							}
							responseHandler.sendMessage(msg);
						}
					});
				} else {
					runHttpPureDialog(PingRequests.pingMeetingListActionEvent(
							UserInfo.getUid(This), id, "1", "1"), new HttpCallBack() {
						@Override
						public void callBack(String response) {
							final Message msg = responseHandler.obtainMessage(2000, response);
							if (response == null) {
								msg.what = Integer.MIN_VALUE;
								msg.obj = "连接失败!";
							} else {
								msg.what = 2000;
								msg.arg1 = 1;
								msg.arg2 = 1;
								msg.obj = response;
							}
							responseHandler.sendMessage(msg);
						}
					});
				}
			}
		});

		zi_btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or whitespace-only text only shows an error; nothing is sent and the
				// panel stays open.
				final String content = zi_et_content.getText().toString().trim();
				if (content.length() == 0) {
					zi_et_content.setError("内容不能为空 !");
				} else {
					toggleDismis(zi_et_content);
					zi_layout.setVisibility(View.GONE);
					btn_buzz_write.setVisibility(View.VISIBLE);
					if (content.length() != 0) {
						// Read on the UI thread before the worker starts. The left icon is null
						// exactly when onActivityResult has set a picked image, so its absence
						// selects the multipart upload.
						final Drawable leftDraw = zi_btn_add.getCompoundDrawables()[0];
						showDialogDefault();
						new Thread() {
							public void run() {
								String response = null;
								String filePath = null;
								try {
									// 左侧图标被清掉说明已选择了图片
									if (null == leftDraw && uploadImageFile != null) {
										params = PingRequests.pingBlogWriteImg(
												UserInfo.getUid(This), id, content);
										response = HttpToolMulti.sendRequest(params, uploadImageFile);
										filePath = uploadImageFile.getPath();
									} else {
										params = PingRequests.pingBlogWrite(
												UserInfo.getUid(This), id, content);
										response = HttpTool.sendRequest(params, 2);
									}
								} catch (Exception e) {
									showError(e);
								}
								dismissDialogDefault();
								// "-1" means a rejected image and null or "0" means failure; any
								// other reply counts as success, sends 2012000010 and then
								// cross-posts.
								if ("-1".equals(response)) {
									Message msg = responseHandler.obtainMessage(201200009, "图片格式错误 !");
									responseHandler.sendMessage(msg);
								} else if (null == response || "0".equals(response)) {
									Message msg = responseHandler.obtainMessage(201200009, "微博上传失败 !");
									responseHandler.sendMessage(msg);
								} else {
									responseHandler.sendEmptyMessage(2012000010);
									try {
										// Cross-posting is best effort: an exception is only
										// logged and the local post still stands.
										if (third_type.equals("third_QQ")) {
											showLog("qq publish filePath:", filePath);
											publishQQblog(content, filePath);
										} else if ((third_type.equals("third_SINA"))) {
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

		// Opens the post tab, loading its first page if needed, and then the compose panel.
		// Restoring the add icon marks "no image selected", so an earlier uploadImageFile is
		// ignored by the next submit.
		btn_buzz_write.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_nav_buzz_listner();
				zi_layout.setVisibility(View.VISIBLE);
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dialog_zi_add, 0, 0, 0);
				zi_btn_add.setBackgroundColor(Color.TRANSPARENT);
				btn_buzz_write.setVisibility(View.GONE);
				zi_et_content.requestFocus();
				toggleEditText();
			}
		});

		zi_btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking an image needs the SD card, so without one the picker never opens.
				if (!MActivity.detectSDCardAvailability()) {
					showTextShort("sd卡读取错误, 无法添加图片!");
					return;
				}
				toggleDismis(zi_et_content);
				loadDialogUploadImg();
			}
		});
	}

	/**
	 * Switches to the post tab and, while adapter_buzz.isInit() is false, requests the first page
	 * with no id bounds. The reply goes to responseHandler as 2012000011.
	 */
	private void btn_nav_buzz_listner() {
		doSwitchListView(list_buzz, btn_nav_buzz);
		if (!adapter_buzz.isInit()) {
			progress_list.setVisibility(View.VISIBLE);
			params = PingRequests.pingBlogGetList(UserInfo.getUid(This), listCount + "",
					null, null, id);
			runHttpPure(params, new HttpCallBack() {
				@Override
				public void callBack(String response) {
					responseHandler.sendMessage(responseHandler.obtainMessage(2012000011, response));
				}
			});
		}
	}

	/**
	 * Wires the four nav buttons that live in the shared header; btn_nav_buzz is kept as a field
	 * because the write button also switches to that tab.
	 */
	private void initialNavigate() {
		final Button btn_nav_brief = (Button) layout_details_layout_top.findViewById(R.id.meeting_details_btn_nav_brief);
		btn_nav_buzz = (Button) layout_details_layout_top.findViewById(R.id.meeting_details_btn_nav_buzz);
		final Button btn_nav_attendee = (Button) layout_details_layout_top.findViewById(R.id.meeting_details_btn_nav_attendee);
		final Button btn_nav_docent = (Button) layout_details_layout_top.findViewById(R.id.meeting_details_btn_nav_docent);

		btn_nav_brief.getPaint().setFakeBoldText(true);
		btn_nav_buzz.getPaint().setFakeBoldText(true);
		btn_nav_attendee.getPaint().setFakeBoldText(true);
		btn_nav_docent.getPaint().setFakeBoldText(true);

		btn_nav_brief.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSwitchListView(list_brief, btn_nav_brief);
			}
		});
		btn_nav_buzz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_nav_buzz_listner();
			}
		});
		btn_nav_attendee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSwitchListView(list_attendee, btn_nav_attendee);
				if (!adapter_attendee.isInit()) {
					progress_list.setVisibility(View.VISIBLE);
					// The attendee list is fetched once, while adapter_attendee.isInit() is false.
					params = PingRequests.pingMeetingDetails_Attendee(id, "1", "12");
					runHttpPure(params, new HttpCallBack() {
						@Override
						public void callBack(String response) {
							// The progress bar is hidden on every outcome. A reply that fails to
							// parse leaves the adapter untouched, while a null reply sets an empty
							// array so the tab shows as empty.
							responseHandler.sendEmptyMessage(progress_list_gone);
							if (null != response) {
								final JSONArray array = MjsonFormat.formatSimpleArray(response);
								if (array != null) {
									// Adapter changes are posted through httpHandler instead of
									// being made directly in the callback.
									httpHandler.post(new Runnable() {
										@Override
										public void run() {
											adapter_attendee.setData(array);
											adapter_attendee.notifyDataSetChanged();
										}
									});
								}
							} else {
								showLog("attendee", "没有参会人员");
								httpHandler.post(new Runnable() {
									@Override
									public void run() {
										adapter_attendee.setData(new JSONArray());
										adapter_attendee.notifyDataSetChanged();
									}
								});
							}
						}
					});
				}
			}
		});
		btn_nav_docent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSwitchListView(list_docent, btn_nav_docent);
				if (!adapter_docent.isInit()) {
					progress_list.setVisibility(View.VISIBLE);
					params = PingRequests.pingMeetingDetails_Docent(id);
					runHttpPure(params, new HttpCallBack() {
						@Override
						public void callBack(String response) {
							responseHandler.sendEmptyMessage(progress_list_gone);
							if (null != response) {
								// A "0" reply means no docents and is shown as an empty list, like
								// a null reply.
								if (response.equals("0")) {
									httpHandler.post(new Runnable() {
										@Override
										public void run() {
											adapter_docent.setData(new JSONArray());
											adapter_docent.notifyDataSetChanged();
										}
									});
								} else {
									final JSONArray array = MjsonFormat.formatSimpleArray(response);
									if (null != array) {
										httpHandler.post(new Runnable() {
											@Override
											public void run() {
												adapter_docent.setData(array);
												adapter_docent.notifyDataSetChanged();
											}
										});
									}
								}
							} else {
								showLog("docent", "没有讲师 返回null");
								httpHandler.post(new Runnable() {
									@Override
									public void run() {
										adapter_docent.setData(new JSONArray());
										adapter_docent.notifyDataSetChanged();
									}
								});
							}
						}
					});
				}
			}
		});
		// The brief button starts as the current button so the first switch can un-highlight it.
		current_btn = btn_nav_brief;
	}

	@Override
	protected void handleLastActivity() {
		// Requests the meeting details. The parsed object, or null if parsing fails, is sent as
		// code 1.
		params = PingRequests.pingMeetingDetails(UserInfo.getUid(This), id);
		runHttpProgress(params, new HttpCallBack() {
			@Override
			public void callBack(String response) {
				responseHandler.sendMessage(responseHandler.obtainMessage(1, MjsonFormat.formatSimpleObject(response)));
			}
		});
	}

	@Override
	protected void handleResponse() {
		// Central UI-thread dispatcher: workers and callbacks only send messages, and each
		// msg.what code selects one branch below.
		responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					jobject = (JSONObject) msg.obj;
					// A reply that could not be parsed shows an error in place of the progress
					// view and leaves the screen unfilled.
					if (null == jobject) {
						getDialogShowProgress("解析数据失败!");
						return;
					}
					discardProgress();

					share = jobject.optString("share");
					email_title = jobject.optString("email_title");
					email_content = jobject.optString("email_content");
					iv_cover = ((ImageView) findViewById(R.id.meeting_details_image_cover));
					adapter_brief.setIv_cover(iv_cover);
					handlerIconOneIcon(iv_cover, jobject.optString("cover"));
					adapter_brief.setData(jobject);
					adapter_brief.notifyDataSetChanged();

					showLog("JSONObject", jobject.toString());
					// Times arrive in seconds and are scaled to milliseconds for formatting, e.g.
					// 3600 becomes 3600000.
					long sTime = jobject.optLong("sTime");
					long eTime = jobject.optLong("eTime");
					sTime = sTime * 1000;
					eTime = eTime * 1000;
					String time = MeetingListAdapter.getTimeString(sTime, eTime);
					int cost = jobject.optInt("cost");
					int icon = R.drawable.meeting_list_style_src_0;
					int icon_index = -1;
					String costExplain;
					String style_name = "全部";
					// Cost 0 and 1 have fixed labels. Any other value shows the server's
					// costExplain text and changes the join success message.
					if (cost == 0)
						costExplain = "免费";
					else if (cost == 1)
						costExplain = "AA制";
					else {
						costExplain = "费用: " + jobject.optString("costExplain");
						isCostExplain = true;
					}
					String action = jobject.optString("action");
					type = jobject.optInt("type");

					// The style list is cached in UserInfo; when that is empty it is parsed from
					// the saved "responseStyle" pref and cached again.
					JSONArray array_style = UserInfo.getArray_style();
					if (null == array_style || array_style.length() == 0) {
						SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
						String responseStyle = prefs.getString("responseStyle", "");
						array_style = MjsonFormat.formatSimpleArray(responseStyle);
						UserInfo.setArray_style(array_style);
					}

					// Maps the meeting type to an icon and an index into array_style, e.g. type 3
					// gives icon_1 and index 0, so the label is array_style[0].name. Type 0 and
					// unlisted types keep the default icon and "全部".
					switch (type) {
						case 0:
							break;
						case 1:
							icon = R.drawable.meeting_list_style_icon_4;
							icon_index = 3;
							break;
						case 2:
							icon = R.drawable.meeting_list_style_icon_5;
							icon_index = 4;
							break;
						case 3:
							icon = R.drawable.meeting_list_style_icon_1;
							icon_index = 0;
							break;
						case 4:
							icon = R.drawable.meeting_list_style_icon_3;
							icon_index = 2;
							break;
						case 5:
							icon = R.drawable.meeting_list_style_icon_6;
							icon_index = 5;
							break;
						case 6:
							icon = R.drawable.meeting_list_style_icon_2;
							icon_index = 1;
							break;
					}
					if (icon_index != -1) {
						style_name = array_style.optJSONObject(icon_index).optString("name");
					}
					header2_title.setText(jobject.optString("title"));
					tv_icon.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
					tv_icon.setText(style_name);
					tv_title.setText(jobject.optString("title"));
					tv_time.setText(time);
					tv_chair.setText("by: " + jobject.optString("uname"));
					tv_cost.setText(costExplain);
					tv_enjoy.setText(jobject.optString("attentionCount"));
					tv_join.setText(jobject.optString("joinCount"));

					// The user's current state only sets the boxes. setChecked fires the
					// checked-change listener (so joining hides the follow box) but not the click
					// listeners, so no request is sent.
					if ("joinIn".equalsIgnoreCase(action))
						cbox_joined.setChecked(true);
					else if ("attention".equalsIgnoreCase(action)) {
						cbox_enjoy.setChecked(true);
						isEnjoy = true;
					} else if ("admin".equalsIgnoreCase(action)) {

					}
				} else if (msg.what == 2000) {
					int response;
					try {
						// The action reply must be a plain integer; anything else shows an error
						// and changes no counts.
						response = Integer.parseInt((String) msg.obj);
					} catch (Exception e) {
						getDialogShow("服务器返回数据有误 !", "确定", null);
						return;
					}

					// arg1: 0 报名, 1 关注; arg2: 1 表示取消
					StringBuffer sb_display = new StringBuffer();
					int action = msg.arg1;
					int cancel = msg.arg2;
					if (cancel == 1)
						sb_display.append("取消");
					if (action == 0)
						sb_display.append("报名");
					else
						sb_display.append("关注");

					// Example: cancelling a follow gives arg1 1 and arg2 1, and reply 1 gives
					// "取消关注成功 !", follow count −1 and isEnjoy false. A reply outside 0, 1, −1 and
					// −2 shows only the prefix, e.g. "报名".
					switch (response) {
						case 0:
							sb_display.append("失败 !");
							break;
						case 1:
							sb_display.append("成功 !");
							int int_join = 0, int_enjoy = 0;
							// Counts are read back from the text views; a value that does not
							// parse counts as 0.
							try {
								int_join = Integer.parseInt(tv_join.getText().toString());
							} catch (Exception e) {
								showError(e);
							}
							try {
								int_enjoy = Integer.parseInt(tv_enjoy.getText().toString());
							} catch (Exception e) {
								showError(e);
							}
							if (action == 0) {
								if (cancel == 0) {
									if (isCostExplain)
										sb_display.append(" 请查收邮件确认付款信息: )");
									else sb_display.append(" 不见不散哦:  )");
									int_join++;
									// A successful join while following also takes one off the
									// follow count, matching the join box hiding the follow box.
									if (isEnjoy) {
										isEnjoy = false;
										int_enjoy--;
									}
								} else {
									int_join--;
								}
							} else {
								if (cancel == 0) {
									int_enjoy++;
									isEnjoy = true;
								} else {
									int_enjoy--;
									isEnjoy = false;
								}
							}
							tv_join.setText(int_join + "");
							tv_enjoy.setText(int_enjoy + "");
							isUpdate = true;
							break;
						case -1:
							sb_display = new StringBuffer();
							sb_display.append("已经提交请不要重复 !");
							break;

						case -2:
							sb_display = new StringBuffer();
							sb_display.append("不能关注,参与自己的活动 !");
							break;
					}
					getDialogShow(sb_display.toString(), "确定", null);
				} else if (msg.what == Integer.MIN_VALUE) {
					getDialogShow("连接失败 !", "确定", null);
				} else if (msg.what == progress_list_gone) {
					progress_list.setVisibility(View.GONE);
				} else if (msg.what == 201200009) {
					String content = (String) msg.obj;
					getDialogShow(content, "确定", null);
				} else if (msg.what == 2012000010) {
					// After a successful post the input is cleared and the list is scrolled to the
					// top. Posts newer than the current newest are then fetched under the poller's
					// lock. With no posts yet, weibo_id stays null and the request has no lower
					// bound.
					zi_et_content.setText("");
					list_buzz.setSelection(0);
					getDialogShow("微博发布成功 !", "确定", null);
					new Thread() {
						public void run() {
							String weibo_id = null;
							try {
								synchronized (buzzPreHandler) {
									if (null != jObjectBuzz) {
										JSONArray jsonBlog = jObjectBuzz.optJSONArray("weibo");
										if (jsonBlog != null && jsonBlog.length() > 0) {
											weibo_id = jsonBlog.optJSONObject(0).optString("weibo_id");
										}
									}
									loadBlogPrePage(weibo_id);
								}
							} catch (Exception e) {
								showError(e);
							}
						}
					}.start();
				} else if (msg.what == 2012000011) {
					String response = (String) msg.obj;
					// Handles the first page of posts: it hides the progress bar, fills the
					// adapter and starts the 60 s polling.
					responseHandler.sendEmptyMessage(progress_list_gone);
					if (null != response) {
						jObjectBuzz = MjsonFormat.formatSimpleObject(response);
						if (null != jObjectBuzz) {
							adapter_buzz.setData(jObjectBuzz);
							adapter_buzz.notifyDataSetChanged();

							buzzPreHandler.postDelayed(buzzPreThread, 60000);

							JSONArray arr = jObjectBuzz.optJSONArray("weibo");
							int count = arr.length();
							// Only a full page enables paging, e.g. 6 posts shows the footer and
							// the scroll listener that calls toNextPage, while 4 posts leave both
							// off.
							if (count == listCount) {
								showLog("list_buzz.getCount()", list_buzz.getCount());
								hasFooter = true;
								layout_listFooter.setVisibility(View.VISIBLE);
								ListFooterCallBack callback = new ListFooterCallBack() {
									@Override
									public void callBack() {
										if (hasFooter) {
											showLog("ListFooterCallBack.callback");
											toNextPage();
										}
									}
								};
								final RootAdapter.OSListener listener = adapter_buzz.new OSListener(callback);
								list_buzz.setOnScrollListener(listener);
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

	@Override
	protected void initHeader(View header1, View header2, View headerCustomer, LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		back = header2.findViewById(R.id.header2_left);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Coming from the user's own list after a change, this returns to
				// MeetingListMineActivity with CLEAR_TOP instead of just finishing.
				if (fromMine && isUpdate) {
					Intent intent = new Intent(This, MeetingListMineActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else
					finish();
			}
		});
		header2_right = (CheckBox) header2.findViewById(R.id.header2_right);
		header2_title = (Button) header2.findViewById(R.id.header2_title);
		header2.setBackgroundResource(R.drawable.sect_header2_bg);
		header2_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_cb_share, 0);
		// Checking the share box animates the share panel in and shows it; unchecking animates it
		// out and hides it. Opening and closing pass different offsets to Animation3.
		header2_right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Animation3.doAnimation(This, -getApp().getDm().widthPixels, 0, 0, 0, layout_gallery, 4)
							.setAnimationListener(new ViewAnimationListener(layout_gallery));
					layout_gallery.setVisibility(View.VISIBLE);
				} else {
					Animation3.doAnimation(This, 0, 0, 0, -150, layout_gallery, 4)
							.setAnimationListener(new ViewAnimationListener(layout_gallery));
					layout_gallery.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Fetches the page older than the last shown post, then sets the footer from the outcome.
	 * Status 0 also clears hasFooter, so later scroll callbacks do nothing.
	 */
	public void toNextPage() {
		showLog("toNextPage() !!!!");
		if (hasFooter) {
			// The footer is switched to its loading state before the blocking request.
			paginationHandler(201200003, layout_listFooter);
			JSONArray json_arr_weibo = jObjectBuzz.optJSONArray("weibo");
			int status = loadBlogNextPage(json_arr_weibo.optJSONObject(json_arr_weibo.length() - 1).optString("weibo_id"));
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
	 * Fetches posts newer than new_id and puts them in front of the current ones, e.g. current
	 * [5,4,3] and new [7,6] give [7,6,5,4,3]. Callers run it on worker threads under the
	 * buzzPreHandler lock.
	 */
	private void loadBlogPrePage(final String new_id) {
		String responsePre = null;
		try {
			params = PingRequests.pingBlogGetList(UserInfo.getUid(This),
					listCount + "", null, new_id, id);
			responsePre = HttpTool.sendRequest(params, 2);
		} catch (Exception e) {
			// A failed request leaves responsePre null, so the merge below is skipped.
			showError(e);
		}
		final JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre);
		if (json_o != null) {
			// With no list yet, the reply becomes the list as it is.
			if (null == jObjectBuzz) {
				jObjectBuzz = json_o;
				responseHandler.sendEmptyMessage(2012000012);
			} else {
				JSONObject json_o_user = json_o.optJSONObject("user");
				JSONArray json_a_weibo = json_o.optJSONArray("weibo");
				if (json_a_weibo != null && json_a_weibo.length() > 0) {
					JSONArray json_a_root = jObjectBuzz.optJSONArray("weibo");
					JSONObject json_o_root = jObjectBuzz.optJSONObject("user");

					// 新微博在前, 旧微博追加到后面
					for (int i = 0; i < json_a_root.length(); i++) {
						json_a_weibo.put(json_a_root.optJSONObject(i));
					}

					// Users already known are copied into the new reply's user map, so the older
					// posts can still resolve their authors after the swap.
					Iterator<String> iter = json_o_root.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						try {
							json_o_user.put(key, json_o_root.optJSONObject(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The merged reply replaces jObjectBuzz before the refresh message, so the
					// handler rebinds the whole list. An empty reply changes nothing and sends no
					// message.
					jObjectBuzz = json_o;
					responseHandler.sendEmptyMessage(2012000012);
				}
			}
		}
	}

	/**
	 * @return -1 请求失败, 0 没有更多, 1 可能还有下一页
	 */
	private int loadBlogNextPage(final String old_id) {
		String responsePre = null;
		try {
			params = PingRequests.pingBlogGetList(UserInfo.getUid(This),
					listCount + "", old_id, null, id);
			responsePre = HttpTool.sendRequest(params, 2);
		} catch (Exception e) {
			showError(e);
		}
		final JSONObject json_o = MjsonFormat.formatSimpleObject(responsePre);
		int status = 0;
		if (json_o != null) {
			JSONObject json_obj_user = json_o.optJSONObject("user");
			JSONArray json_arr_weibo = json_o.optJSONArray("weibo");
			if (json_arr_weibo != null && json_arr_weibo.length() > 0) {
				JSONObject json_obj_root_user = jObjectBuzz.optJSONObject("user");
				Iterator<String> iter = json_obj_user.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						json_obj_root_user.put(key, json_obj_user.optJSONObject(key));
					} catch (JSONException e) {
						showError(e);
					}
				}
				responseHandler.sendMessage(responseHandler.obtainMessage(2012000012, json_arr_weibo));
				showLog("json_arr_weibo.length()", json_arr_weibo.length());
				if (json_arr_weibo.length() == listCount)
					status = 1;
			}
		} else status = -1;
		return status;
	}

	/**
	 * Shows a full-width bottom dialog to pick an image source. The buttons are taken by position,
	 * so the children of dialog_getimg must stay in the order album, camera, cancel.
	 */
	private void loadDialogUploadImg() {
		final LinearLayout layout_linear_getimg = (LinearLayout) LayoutInflater.from(This).inflate(R.layout.dialog_getimg, null);
		final Dialog dialog_upload = new Dialog(this, R.style.dialog_remove_edge);
		dialog_upload.show();
		Window window = dialog_upload.getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		dialog_upload.setContentView(layout_linear_getimg);
		final Button btn_album = (Button) layout_linear_getimg.getChildAt(0);
		final Button btn_camera = (Button) layout_linear_getimg.getChildAt(1);
		final Button btn_cancel = (Button) layout_linear_getimg.getChildAt(2);
		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorCamera();
			}
		});
		btn_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
				editorBitmap();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_upload.dismiss();
			}
		});
	}

	/**
	 * Picked image for the next post; it is only sent while zi_btn_add has no left icon.
	 */
	File uploadImageFile = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both picker results clear the add button's icon, which is the marker the submit handler
		// checks, and show the image as its background. The camera image is compressed before
		// display.
		if (resultCode == RESULT_OK) {
			if (requestCode == 201200006) {
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				zi_btn_add.setBackgroundDrawable(Drawable.createFromPath(tmpAlbumFile.getAbsolutePath()));
				uploadImageFile = tmpAlbumFile;
			} else if (requestCode == 201200007) {
				Bitmap bitmap = getCompressFile(tmpCameraFile, 20);
				zi_btn_add.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				zi_btn_add.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				uploadImageFile = tmpCameraFile;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the next pending poll tick before the activity goes away.
		buzzPreHandler.removeCallbacks(buzzPreThread);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key runs the header back button's logic, so both exits act the same.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				back.performClick();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
