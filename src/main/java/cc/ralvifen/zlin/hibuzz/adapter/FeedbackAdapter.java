/*
 * Builds the rows of the feedback list from the JSON array held by RootAdapter. getCount is zero
 * until the adapter is initialised and has an array, and getView fills an inflated or recycled row
 * through its Holder.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

import org.json.JSONObject;

/**
 * 活动反馈列表: one row per survey with its "title". A survey with "finish" 1 is marked as
 * submitted and loses its arrow; an open one shows the arrow that leads to the form.
 */
public class FeedbackAdapter extends RootAdapter {

	public FeedbackAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public int getCount() {
		if (isInit() && array != null) {
			return array.length();
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.sect_item_attached_arrow, null);
			holder.title = (TextView) convertView.findViewById(R.id.sect_item_attached_text);
			holder.arrow = (ImageView) convertView.findViewById(R.id.sect_item_attached_img);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both branches set the text and the arrow, since a recycled row still shows the last
		// survey's state. Example: {"title":"A","finish":1} shows "A (已提交)" with the arrow hidden;
		// INVISIBLE keeps the arrow's space, so titles stay aligned.
		JSONObject indexJson = array.optJSONObject(position);
		String title = indexJson.optString("title");
		if (indexJson.optInt("finish") == 1) {
			holder.title.setText(title + " (已提交)");
			holder.arrow.setVisibility(View.INVISIBLE);
		} else {
			holder.title.setText(title);
			holder.arrow.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class Holder {
		TextView title;
		ImageView arrow;
	}
}
