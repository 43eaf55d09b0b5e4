/*
 * Lists users from a JSON array; each row shows uname, a "position - company" line, the face image
 * and a tag marking a mutual or new relation. Rows follow the same pattern as the other adapters.
 * A view is inflated only when none is recycled, its views are cached in a Holder tag, and
 * flushViewByPostion refills them from array.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

public class MinesMainAttentionAdapter extends RootAdapter {
	
	public MinesMainAttentionAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public int getCount() {
		// The count depends only on array, not on isInit.
		return array == null ? 0 : array.length();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_mines_attention, null);
			holder.image = (ImageView) convertView.findViewById(R.id.mines_main_item_portrait);
			holder.name = (TextView) convertView.findViewById(R.id.mines_main_item_name);
			holder.content = (TextView) convertView.findViewById(R.id.mines_main_item_content);
			// 是否好友
			holder.isFriend = (TextView) convertView.findViewById(R.id.mines_main_item_isfriend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		flushViewByPostion(holder, position);
		return convertView;
	}
	
	// 重构列表 (局部)
	public void flushViewByPostion(final Holder holder,final int position) {
		String name = array.optJSONObject(position).optString("uname");
		String company = array.optJSONObject(position).optString("company");
		String uposition = array.optJSONObject(position).optString("position");
		// 拼凑 position & company
		String content = String.format("%s - %s", uposition,company);
		int is_friend = array.optJSONObject(position).optInt("is_friend");
		// 新关注
		int is_new = array.optJSONObject(position).optInt("is_new");

		String face = array.optJSONObject(position).optString("face");
		holder.name.setText(name);
		holder.content.setText(content);
		
		// The tag is hidden unless a flag equals exactly 1. When both are 1, the later setText
		// wins, so NEW replaces 相互.
		if(is_friend != 1 && is_new != 1) {
			holder.isFriend.setVisibility(View.GONE);
		} else {
			holder.isFriend.setVisibility(View.VISIBLE);
			if (is_friend == 1) {
				holder.isFriend.setText("相互");
			}
			if(is_new == 1) {
				holder.isFriend.setText("NEW");
			}
		}
		// The face is loaded through the URL-keyed cache with no placeholder image.
		handlerIconList(holder.image,face);
	}
	
	/**
	 * Views of one row, stored in its tag for reuse.
	 */
	private class Holder {
		ImageView image;
		TextView name;
		TextView content;
		/** 相互关注与否 */
		TextView isFriend;
	}
}
