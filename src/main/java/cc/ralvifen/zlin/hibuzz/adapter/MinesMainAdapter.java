/*
 * Shows one row per JSON item, with other_uname, content, a relative time, an unread count badge
 * and the face image. getView inflates item_mines_main only when no recycled view is given and
 * keeps its views in a Holder tag. flushViewByPostion then refills them from array on every call.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

public class MinesMainAdapter extends RootAdapter {
	
	public MinesMainAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public int getCount() {
		// Unlike MeetingListMineAdapter, the count ignores isInit and only needs array to be set.
		return array == null ? 0 : array.length();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_mines_main, null);
			holder.image = (ImageView) convertView.findViewById(R.id.mines_main_item_portrait);
			holder.name = (TextView) convertView.findViewById(R.id.mines_main_item_name);
			holder.content = (TextView) convertView.findViewById(R.id.mines_main_item_content);
			holder.unread = (TextView) convertView.findViewById(R.id.mines_main_item_unread);
			holder.time = (TextView) convertView.findViewById(R.id.mines_main_item_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		flushViewByPostion(holder, position);
		return convertView;
	}
	
	// 重构列表 (局部)
	public void flushViewByPostion(final Holder holder,final int position) {
		String name = array.optJSONObject(position).optString("other_uname");
		String content = array.optJSONObject(position).optString("content");
		int unread_num = array.optJSONObject(position).optInt("unread_num");
		long time = array.optJSONObject(position).optLong("time");
		// Seconds become milliseconds. caculateTimeInstance gets both the age by the server clock
		// and the absolute time; a 60-second-old item passes an age of 60000.
		time = time*1000;
		String face = array.optJSONObject(position).optString("face");
		holder.name.setText(name);
		holder.content.setText(content);
		
		String ctime = context.caculateTimeInstance(UserInfo.getServerTime() - time,time);
		holder.time.setText(ctime);
		
		// The badge shows only when unread_num is positive. The GONE branch is needed because a
		// recycled row may still show the previous item's badge.
		if(unread_num > 0) {
			holder.unread.setText(unread_num + "");
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		
		// No placeholder is passed, so nothing resets the background before the cached or
		// downloaded face is set.
		handlerIconList(holder.image,face);
	}
	
	/**
	 * Views of one row, kept in its tag so recycled rows skip findViewById.
	 */
	private class Holder {
		ImageView image;
		TextView name;
		TextView content;
		TextView unread;
		TextView time;
	}
}
