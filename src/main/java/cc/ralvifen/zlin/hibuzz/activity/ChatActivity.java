/*
 * Shows a one-to-one conversation with the user whose id arrives as the first element of the
 * "ARGS" string array extra. It loads the history once, then polls every 20 seconds for unread
 * messages while the screen is in the foreground. Replies from loading, sending and polling are
 * all posted to responseHandler with what codes 1, 2 and 3, so list changes happen on the
 * handler's thread. All three paths share jarray, the list the adapter draws, and append to it in
 * arrival order. The edit button hands a serialized copy of jarray to ChatEditorActivity, and
 * onActivityResult merges the edited list back.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.ralvifen.zlin.hibuzz.adapter.ChatAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.HttpTool;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends SectActivity {
	/**
	 * Toggled by onResume and onPause; the poll thread reads it to skip network calls while the
	 * screen is in the background, but it keeps rescheduling itself either way.
	 */
	public boolean isActive = false;
	/**
	 * Length of jarray when the editor was opened, used in onActivityResult to tell apart messages
	 * that arrived while the editor was open.
	 */
	int chat_lengh;
	Runnable unReadThread;
	Handler unReadHandler;
	int listCount = 10;
	ListView listView_chats;;
	ChatAdapter adapter;
	LinearLayout layout_listFooter, layout_listFooter_container;
	String other_uid;
	Button zi_btn_add, zi_btn_submit;
	LinearLayout zi_layout;
	EditText zi_et_content;
	Button header2_title;
	String other_name;
	Button btn_buzz_write;

	protected boolean hasFooter = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first element of the ARGS array is used, as the other user's id; the extra must
		// be present, since a null array would throw here.
		other_uid = getIntent().getStringArrayExtra("ARGS")[0];
		setContentView(R.layout.chat,
				-123456781);
		adapter = new ChatAdapter(this);
		unReadHandler = new Handler();
		// Each tick posts itself again after 20000 ms, so a single post starts an endless
		// 20-second cycle; the first post comes from the first-load branch of responseHandler, not
		// from here.
		unReadThread = new Runnable() {

			@Override
			public void run() {
				// A poll in flight at onDestroy schedules one more tick, which ends the loop here.
				if (isDestroyed())
					return;
				// The HTTP calls block, so they run on a fresh thread instead of the handler's
				// thread.
				new Thread() {
					@Override
					public void run() {
						if (isActive) {
							HashMap<String, String> map = PingRequests
									.pingMinesMainMsgCount(
											UserInfo.getUid(This), other_uid);
							try {
								// The first request returns a plain count, and the second request
								// for the unread messages themselves is made only when that count
								// is above zero, which saves a fetch on quiet ticks.
								String response = HttpTool.sendRequest(map,
										2);
								int count = Integer.parseInt(response);
								if (count > 0) {
									String responseUnRead = HttpTool
											.sendRequest(
													PingRequests
															.pingMinesMainMsgUnread(
																	UserInfo.getUid(This),
																	other_uid),
													2);
									// The what code 3 sends the unread JSON to responseHandler,
									// which appends it on the handler's thread.
									responseHandler.sendMessage(responseHandler
											.obtainMessage(3, responseUnRead));
								}
							} catch (Exception e) {
								showError(e);
							}
						}
						// Rescheduled even when the screen is inactive or the request failed, so
						// polling picks up again by itself after onResume.
						unReadHandler.postDelayed(unReadThread, 20000);
					}
				}.start();
			}
		};
		// Reads a view field, so initialBtns must have assigned it before this line runs.
		zi_btn_add.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		// Cancels a tick that is still waiting in the queue.
		unReadHandler.removeCallbacks(unReadThread);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	public void myClickHandler(View target) {
	}

	@Override
	public void initialBtns() {
		listView_chats = (ListView) findViewById(R.id.chat_listview_chats);
		btn_buzz_write = (Button) findViewById(R.id.chat_buzz_write);
		zi_layout = (LinearLayout) findViewById(R.id.zi_layout);
		zi_btn_add = (Button) findViewById(R.id.zi_btn_add);
		zi_et_content = (EditText) findViewById(R.id.zi_et_content);
		zi_btn_submit = (Button) findViewById(R.id.zi_btn_submit);
		layout_listFooter_container = generateListFooter();
		layout_listFooter = (LinearLayout) layout_listFooter_container
				.getChildAt(0);
	}

	@Override
	public void initialListener() {
		zi_btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed so that input made only of whitespace counts as empty and shows the
				// error instead of being sent.
				String content = zi_et_content.getText().toString().trim();
				if (content.length() == 0) {
					zi_et_content.setError("内容不能为空 !");
				} else {
					// Collapses the input row and brings back the write button before the request,
					// so the screen does not wait on the network.
					toggleDismis(zi_et_content);
					zi_layout.setVisibility(View.GONE);
					btn_buzz_write.setVisibility(View.VISIBLE);
					if (content.length() != 0) {
						params = PingRequests.pingMinesMsgSendARecord(
								UserInfo.getUid(This), other_uid, content);
						runHttpPureDialog(params,new HttpCallBack() {
									@Override
									public void callBack(String response) {
										// The what code 2 routes the server's reply for the sent
										// message to the send branch of responseHandler.
										responseHandler.sendMessage(responseHandler
												.obtainMessage(2,
														response));
									}
								});
					}
				}

			}
		});
		btn_buzz_write.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps to the newest message so the reply box opens below the latest part of the
				// conversation.
				listView_chats.setSelection(listView_chats.getCount() - 1);
				zi_layout.setVisibility(View.VISIBLE);
				btn_buzz_write.setVisibility(View.GONE);
				zi_et_content.requestFocus();
				toggleEditText();
			}
		});
	}

	@Override
	protected void handleLastActivity() {
		params = PingRequests.pingMinesMainMsgDetails(UserInfo.getUid(This),
				other_uid, null, null);
		// The full history reply is routed to the first-load branch through the what code 1.
		runHttpProgress(params, new HttpCallBack() {
			@Override
			public void callBack(String response) {
				responseHandler
						.sendMessage(responseHandler.obtainMessage(1, response));
			}
		});
	}

	@Override
	protected void handleResponse() {
		responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {// first load
					jobject = MjsonFormat.formatSimpleObject((String) msg.obj);
					// A null result means the reply could not be parsed; the progress display
					// stays up and shows a failure text.
					if (jobject == null) {
						getDialogShowProgress("解析数据失败!");
					} else {
						discardProgress();
						JSONObject user_message = jobject
								.optJSONObject("user_message");
						user_message.optString("id");
						other_name = user_message.optString("uname");
						String other_face = user_message.optString("face");
						header2_title.setText(String.format("和 %s 的对话",
								other_name));
						// jarray becomes the list the adapter draws; later sends and polls append
						// to this same array, so setData is called only here.
						jarray = jobject.optJSONArray("data");
						adapter.setData(jarray);
						adapter.setFace(other_face);
						adapter.notifyDataSetChanged();
						listView_chats.setAdapter(adapter);
						listView_chats.setSelection(listView_chats.getCount() - 1);
						// Polling starts only after a successful first load, so jarray already
						// exists before any unread reply is appended to it.
						unReadHandler.postDelayed(unReadThread, 20000);
					}
				}
				if (msg.what == 2) {// send
					JSONObject respMsg = MjsonFormat
							.formatSimpleObject((String) msg.obj);
					if (respMsg == null) {
						getDialogShow("发送失败 !", "确定", null);
					} else {
						zi_et_content.setText("");
						showText("发送成功 !");
						// The parsed reply is appended as the new message, so the server's reply
						// must be the stored message object.
						jarray.put(respMsg);
						adapter.notifyDataSetChanged();
						listView_chats.setSelection(listView_chats.getCount() - 1);
					}
				}
				if (msg.what == 3) {// unread
					JSONObject jrespMsg = MjsonFormat
							.formatSimpleObject((String) msg.obj);
					if (jrespMsg != null) {
						JSONArray jarray_unRead = jrespMsg.optJSONArray("data");
						if (jarray_unRead != null && jarray_unRead.length() > 0) {
							for (int i = 0; i < jarray_unRead.length(); i++) {
								// Unread messages are appended to the end of jarray in the order
								// received, and the list then scrolls to the bottom.
								jarray.put(jarray_unRead.optJSONObject(i));
								adapter.notifyDataSetChanged();
							}
						}
						listView_chats.setSelection(listView_chats.getCount() - 1);
					}
				}
			}
		};
	}

	@Override
	protected void initHeader(View header1, View header2, View headerCustomer,
			LinearLayout sect_header) {
		super.initHeader(header1, header2, headerCustomer, sect_header);
		header1.setBackgroundResource(R.drawable.sect_header1_bg_yellow);
		header2_title = (Button) findViewById(R.id.header2_title);
		CheckBox header2_right = (CheckBox) findViewById(R.id.header2_right);
		header2_right.setText("编辑");
		header2.setBackgroundResource(R.drawable.sect_header2_bg);
		header2_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(This, ChatEditorActivity.class);
				// The editor gets a serialized copy, so its changes do not reach jarray until they
				// come back in onActivityResult.
				intent.putExtra("jarray", jarray.toString());
				intent.putExtra("other_name", other_name);
				// Records the current length so that onActivityResult can find entries appended
				// during editing.
				chat_lengh = jarray.length();
				startActivityForResult(intent, 1111);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		showLog("onActivityResult");
		// ChatEditorActivity sets 19980701 only after a successful delete; any other code,
		// including a plain back press, leaves jarray untouched.
		if (resultCode == 19980701) {
			JSONArray array = MjsonFormat.formatSimpleArray(data
					.getStringExtra("jarray"));
			// Example: the editor opened with 10 messages and 2 arrived meanwhile, so jarray has
			// 12 entries; entries 10 and 11 are appended to the edited list so they are not lost.
			if (chat_lengh != jarray.length()) {
				for (int i = chat_lengh; i < jarray.length(); i++) {
					array.put(jarray.optJSONObject(i));
				}
				jarray = array;
			} else {
				jarray = array;
			}
			adapter.setData(jarray);
			adapter.notifyDataSetChanged();
		}
	}

}
