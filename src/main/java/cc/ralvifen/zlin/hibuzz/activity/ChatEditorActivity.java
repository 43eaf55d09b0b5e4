/*
 * Lets the user tick messages of a conversation and delete them on the server, working on a JSON
 * array that arrives as a string extra. Each entry's own "checked" flag records whether it is
 * selected; the adapter or the select-all header box sets it, and the delete button reads it to
 * build the request. After a successful delete, the entries that were kept replace jarray and
 * resultCode becomes 19980701. The back button and the back key both return jarray with that code
 * to the caller.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cc.ralvifen.zlin.hibuzz.adapter.ChatEditorAdapter;
import cc.ralvifen.zlin.hibuzz.base.SectActivity;
import cc.ralvifen.zlin.hibuzz.u.tool.MjsonFormat;
import cc.ralvifen.zlin.hibuzz.util.PingRequests;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.HttpCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEditorActivity extends SectActivity {
	ChatEditorAdapter adapter;
	ListView lv_chat;
	Button btn_del;
	Button header2_title;
	View back_up;
	/**
	 * Stays Integer.MIN_VALUE until a delete succeeds, so the caller merges the list only when
	 * something was removed.
	 */
	int resultCode = Integer.MIN_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chateditor,
				-123456781);
		Intent intent = getIntent();
		// A missing or unparsable extra becomes an empty array, so the loops below see length zero
		// instead of null.
		jarray = MjsonFormat
				.formatSimpleArray(intent.getStringExtra("jarray"));
		if (jarray == null) {
			jarray = new JSONArray();
		}
		String other_name = intent.getStringExtra("other_name");
		adapter = new ChatEditorAdapter(this);
		adapter.setName(other_name + ":");
		adapter.setData(jarray);
		// Reads lv_chat, so initialBtns must have bound it before this line.
		lv_chat.setAdapter(adapter);
	}

	@Override
	public void initialBtns() {
		lv_chat = (ListView) findViewById(R.id.chat_chat_editor_list);
		btn_del = (Button) findViewById(R.id.chat_editor_del);
	}

	@Override
	public void initialListener() {
		btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects the message_id of each checked entry followed by a comma; with ids 5
				// and 9 ticked this builds "5,9," and the trailing comma is removed below, giving
				// "5,9".
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject json = jarray.optJSONObject(i);
					boolean checked = json.optBoolean("checked");
					if (checked) {
						String id = json.optString("message_id");
						sb.append(id).append(",");
					}
				}
				// An empty buffer means nothing was ticked, so no request is sent and a hint is
				// shown instead.
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
					params = PingRequests.pingMinesMsgDeleteRecord(
							UserInfo.getUid(This), sb.toString());
					runHttpPureDialog(params,new HttpCallBack() {
								@Override
								public void callBack(String response) {
									responseHandler.sendMessage(responseHandler
											.obtainMessage(1,
													response));
								}
							});
				} else {
					showTextShort("请选择要删除的聊天记录!");
				}
			}
		});
	}

	@Override
	protected void handleLastActivity() {
	}

	@Override
	protected void handleResponse() {
		discardProgress();
		responseHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				if (msg.what == 1) {// del
					String response = (String) msg.obj;
					// Only the exact reply "1" counts as success; anything else, including null,
					// shows the failure dialog and keeps the list as it is.
					if ("1".equals(response)) {
						resultCode = 19980701;
						getDialogShow("删除成功 !", "确定", null);
						// Rebuilds the list from the unchecked entries, matching the ids that were
						// just sent for deletion.
						JSONArray array = new JSONArray();
						for (int i = 0; i < jarray.length(); i++) {
							JSONObject json = jarray.optJSONObject(i);
							boolean checked = json.optBoolean("checked");
							if (!checked) {
								array.put(json);
							}
						}
						jarray = array;
						adapter.setData(jarray);
						adapter.notifyDataSetChanged();
					} else {
						getDialogShow("删除失败 !", "确定", null);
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
		header2_title.setText("编辑");
		header2.setBackgroundColor(Color.WHITE);
		CheckBox header2_right = (CheckBox) findViewById(R.id.header2_right);
		header2_right.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.selector_cb_chat_editor, 0, 0, 0);
		header2_right.setText("全部");
		header2_right.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		header2_right
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Select-all writes the flag into every entry, so the delete loop and the
						// adapter see the same state.
						if (isChecked) {
							for (int i = 0; i < jarray.length(); i++) {
								try {
									jarray.optJSONObject(i).put("checked",
											true);
								} catch (JSONException e) {
									showError(e);
								}
							}
							adapter.notifyDataSetChanged();
						} else {
							for (int i = 0; i < jarray.length(); i++) {
								try {
									jarray.optJSONObject(i).put("checked",
											false);
								} catch (JSONException e) {
									showError(e);
								}
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
		back_up = header2.findViewById(R.id.header2_left);
		back_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// jarray is always sent back, but the caller ignores it unless resultCode marks a
				// delete.
				intent.putExtra("jarray", jarray.toString());
				setResult(resultCode,intent );
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Routes the back key through the same handler, so a result is always set before the
			// activity finishes.
			back_up.performClick();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
