/*
 * Presents one meeting from the inherited jObject as a single row once initialised: address,
 * contact phone and description text, plus tappable sections. The address opens MeetingMapActivity
 * with coordinates parsed from "mapxy", plus the title, the address and a snapshot of the cover
 * image set through setIv_cover. The phone opens the dialer, and the explain section opens
 * AppWebActivity with the "explain" content. The feedback section opens FeedbackListActivity for
 * the meeting "id" and is hidden when "is_survey" is 0.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.AppWebActivity;
import cc.ralvifen.zlin.hibuzz.activity.FeedbackListActivity;
import cc.ralvifen.zlin.hibuzz.activity.MeetingMapActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;
import cc.ralvifen.zlin.hibuzz.util.MActivity;

public class MeetingDetailsBriefAdapter extends RootAdapter {
	/**
	 * The address click handler snapshots this view, so it has to be set before that section can
	 * be tapped.
	 */
	public void setIv_cover(ImageView iv_cover) {
		this.iv_cover = iv_cover;
	}

	private ImageView iv_cover;
	public MeetingDetailsBriefAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public int getCount() {
		if(isInit()){
			// The whole meeting is a single row, whatever the data holds.
			return 1;
		}else{
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Text and listeners are set only when the row is first inflated; a recycled view is
		// returned unchanged.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_meeting_brief, null);
			View layout_address = convertView.findViewById(R.id.item_meeting_brief_layout_address);
			View layout_phone = convertView.findViewById(R.id.item_meeting_brief_layout_phone);
			View layout_explain = convertView.findViewById(R.id.item_details_brief_layout_explain);
			View layout_feedback = convertView.findViewById(R.id.item_details_brief_layout_feedback);
			TextView tv_address = (TextView) convertView.findViewById(R.id.item_meeting_brief_tv_address);
			TextView tv_phone = (TextView) convertView.findViewById(R.id.item_meeting_brief_tv_phone);
			TextView tv_description = (TextView) convertView.findViewById(R.id.item_meeting_brief_tv_description);
			tv_address.setText(jObject.optString("address"));
			tv_phone.setText(jObject.optString("contact"));
			tv_description.setText(jObject.optString("description"));
			layout_address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops with a short message when MActivity reports that the map cannot be
					// shown.
					if (!MActivity.isGoogleMapVisibility()) {
						context.showTextShort("手机不支持Add-on属性,无法加载Google地图");
						return;
					}
					Intent intent = new Intent(context, MeetingMapActivity.class);

					String mapxy = jObject.optString("mapxy");
					// Coordinates sit inside parentheses, e.g. "(31.2, 121.5)" becomes "31.2,
					// 121.5" and then latitude 31.2 and longitude 121.5. Without both parentheses,
					// or without exactly two parts, endLat and endLon are left out, but the map
					// activity still starts.
					int start = mapxy.indexOf("(");
					int end = mapxy.indexOf(")");
					if (start >= 0 && end > 0) {
						mapxy = mapxy.substring(start + 1, end).trim();
						if (mapxy.length() > 0) {
							String[] axy = mapxy.split(",");
							if (axy.length == 2) {
								try {
									double Latitude = Double.parseDouble(axy[0].trim());
									double Longitude = Double.parseDouble(axy[1].trim());
									intent.putExtra("endLat", Latitude);
									intent.putExtra("endLon", Longitude);
								} catch (Exception e) {
									// A number that fails to parse is reported, and the activity
									// still starts without coordinates.
									context.showError(e);
								}
							}
						}
					}
					// The drawing cache yields a bitmap of the cover as currently drawn; it is
					// destroyed after startActivity has been called with the intent.
					iv_cover.setDrawingCacheEnabled(true);
					Bitmap bitmap_cover = iv_cover.getDrawingCache();
					intent.putExtra("title",jObject.optString("title"));
					intent.putExtra("bitmap_cover",bitmap_cover);
					intent.putExtra("address",jObject.optString("address"));
					context.startActivity(intent);
					iv_cover.destroyDrawingCache();
				}
			});

			// optInt gives 0 when the field is missing, so an absent value also hides the feedback
			// section.
			int is_survey = jObject.optInt("is_survey");// 0为没组织反馈否则组织有反馈问卷
			if (is_survey == 0) {
				layout_feedback.setVisibility(View.GONE);
			} else {
				layout_feedback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, FeedbackListActivity.class);
						String args[] = new String[] { jObject.optString("id") };
						intent.putExtra("ARGS", args);
						context.startActivity(intent);
					}
				});
			}

			layout_explain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String data = jObject.optString("explain");
					Intent intent = new Intent(context, AppWebActivity.class);
					intent.putExtra("source", data);
					intent.putExtra("request_type", 2);
					context.startActivity(intent);
				}
			});

			layout_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tel: URI with ACTION_DIAL opens the dialer with the number filled in,
					// without placing the call.
					String url = String.format("tel:%s", jObject.optString("contact"));
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			});
		}
		return convertView;
	}

}
