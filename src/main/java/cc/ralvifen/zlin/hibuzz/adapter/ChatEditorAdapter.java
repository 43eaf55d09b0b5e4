/*
 * Lists chat messages, each with a checkbox, so the user can pick messages. The checked state is
 * stored as a "checked" boolean inside each message's JSON object in the shared array, and getView
 * reads it back on every bind. Rows from the current user get a fixed label, and all others get
 * the name passed to setName. The nested scroll listener behaves like the chat list's: coming to
 * rest at the top fires the callback once per flag value.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import org.json.JSONObject;

public class ChatEditorAdapter extends RootAdapter {
	String name;

	public ChatEditorAdapter(RootActivity context) {
		super(context);
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getCount() {
		// Returns 0 both before initialisation and when no array has been set.
		if (isInit() && array != null) {
			return array.length();
		}else{
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_chat_editor, null);
			holder.name = (TextView) convertView.findViewById(R.id.item_chat_editor_tv_name);
			holder.name.getPaint().setFakeBoldText(true);
			holder.content = (TextView) convertView.findViewById(R.id.item_chat_editor_tv_content);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_chat_editor_cb);
			convertView.setTag(holder);
			final Holder holderRef = holder;
			// The listener is attached once per inflated row and takes the position from the
			// checkbox tag, which getView rewrites on each bind. A recycled row therefore updates
			// the message it currently shows, not the one it was created for.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject indexJson = array.optJSONObject((Integer) holderRef.cb.getTag());
					try {
						if (holderRef.cb.isChecked()) {
							indexJson.put("checked", true);
						} else {
							indexJson.put("checked", false);
						}
						// Rebinds the rows so every checkbox re-reads "checked" from its JSON
						// object.
						notifyDataSetChanged();
					} catch (Exception e) {
						ChatEditorAdapter.this.context.showError(e);
					}
				}
			});
		} else {
			holder = (Holder) convertView.getTag();
		}
		final JSONObject indexJson = array.optJSONObject(position);
		if (indexJson.optInt("from_uid") == UserInfo.getUid(context)) {
			holder.name.setText("我:");
		} else {
			holder.name.setText(name);
		}
		holder.content.setText(indexJson.optString("content"));
		// optBoolean yields false when "checked" is absent, so messages never clicked show
		// unchecked.
		holder.cb.setChecked(indexJson.optBoolean("checked"));
		holder.cb.setTag(position);
		return convertView;
	}

	class Holder {
		TextView name;
		TextView content;
		CheckBox cb;
	}

	/**
	 * 监听加载中转
	 * 
	 */
	public class OSListener implements AbsListView.OnScrollListener {

		ListFooterCallBack listFooterCallBack;

		/**
		 * 构造器
		 * 
		 */
		public OSListener(final ListFooterCallBack listFooterCallBack) {
			super();
			this.listFooterCallBack = listFooterCallBack;
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				if (view.getFirstVisiblePosition() == 0) {
					new Thread() {
						@Override
						public void run() {
							// Same coalescing as the chat list: only the thread whose captured
							// flag still matches inside the lock runs the callback, then the flag
							// is incremented after the 3-second wait.
							long flag = deamonFlag;
							context.showLog("start scroll");
							synchronized (deamon) {
								context.showLog(flag + "deamonFlag_inner" + deamonFlag, flag == deamonFlag);
								if (flag == deamonFlag) {
									listFooterCallBack.callBack();
									try {
										Thread.sleep(3000L);
									} catch (InterruptedException e) {

									}
									deamonFlag++;
								}
							}
						}
					}.start();
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if (view.getLastVisiblePosition() == array.length()) { // 滑到最后一条

				}
				break;
			}
		}
	}
}
