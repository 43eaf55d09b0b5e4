/*
 * Renders a chat conversation held in the inherited JSON array as a list of message rows. Each row
 * uses one of two layouts, chosen by whether the message's "from_uid" equals the current user's
 * id. A row shows the message text, a time formatted from the "ctime" seconds value, and the
 * avatar URL given through setFace. The nested scroll listener calls its callback when the list
 * comes to rest at its top row, and a shared flag lets only one such call through per burst of
 * events.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;
import cc.ralvifen.zlin.hibuzz.util.callback.ListFooterCallBack;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChatAdapter extends RootAdapter {
	String face;
	/**
	 * Formats message times as year/month/day and 24-hour time; one instance is shared by every
	 * row bound in getView.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public ChatAdapter(RootActivity context) {
		super(context);
	}

	public void setFace(String face) {
		this.face = face;
	}

	@Override
	public int getCount() {
		if (isInit()) {
			return array.length();
		}else{
			return 0;
		}
	}

	/**
	 * Type 1 marks a message sent by the logged-in user and type 0 anyone else. The list recycles
	 * views separately per type, so a recycled convertView always has the layout the switch below
	 * would have inflated for this position.
	 */
	@Override
	public int getItemViewType(int position) {
		JSONObject jo = array.optJSONObject(position);
		int from_uid = jo.optInt("from_uid");		
		if (from_uid == UserInfo.getUid(context))
			return 1;
		else
			return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h = null;
		// Views are looked up only when a row is first inflated; recycled rows get them back from
		// the tag.
		if (convertView == null) {
			int type = getItemViewType(position);
			h = new Holder();
			switch (type) {
			// 对方
			case 0:				
				convertView = inflater.inflate(R.layout.item_chat_other_side, null);
				h.chatDate = (TextView) convertView.findViewById(R.id.item_chat_date);
				h.chatText = (TextView) convertView.findViewById(R.id.item_chat_text);
				h.chatface = (ImageView) convertView.findViewById(R.id.item_chat_face);				
				break;
				// 己方
			case 1:
				convertView = inflater.inflate(R.layout.item_chat_mine, null);
				h.chatDate = (TextView) convertView.findViewById(R.id.item_chat_date);
				h.chatText = (TextView) convertView.findViewById(R.id.item_chat_text);
				h.chatface = (ImageView) convertView.findViewById(R.id.item_chat_face);
				break;
			}
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		final JSONObject indexJsonO = array.optJSONObject(position);
		h.chatText.setText(indexJsonO.optString("content"));
		// "ctime" is in seconds, so it is scaled to milliseconds, e.g. 1500000000 becomes
		// 1500000000000 ms; a missing value gives 0, the epoch.
		h.chatDate.setText(sdf.format(new Date(indexJsonO.optLong("ctime") * 1000L)));
		
		// The single face set through setFace is applied to rows of both types.
		if (h.chatface != null) {
			handlerIconList(h.chatface, face);
		}
		return convertView;
	}

	class Holder {
		TextView chatText;
		TextView chatDate;
		ImageView chatface;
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
							// The flag is read before the lock is taken. If another thread ran the
							// callback and incremented the flag while this one waited, the values
							// differ and this thread does nothing. Holding the lock through the
							// 3-second sleep keeps threads started meanwhile blocked until the
							// increment, so a burst of idle-at-top events yields one callback.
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
