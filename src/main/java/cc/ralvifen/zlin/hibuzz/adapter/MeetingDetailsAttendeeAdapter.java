/*
 * Lays out meeting attendees four to a row. initData copies the flat array into a grid, getCount
 * reports the number of grid rows, and getView binds one row's four slots, hiding empty slots.
 * With no attendees, a single centred text row is shown instead. Tapping a filled slot opens
 * FriendActivity with that attendee's "uid" as the only element of the "ARGS" extra.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.FriendActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

import java.lang.reflect.Array;

import org.json.JSONObject;

/**
 * 与会人员
 *
 */
public class MeetingDetailsAttendeeAdapter extends RootAdapter {

	JSONObject[][] planarArray;
	boolean nullPeople = false;// 标识会议无参会人员

	public MeetingDetailsAttendeeAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public void initData() {
		nullPeople = false;
		// Ceiling division: 9 attendees give (9+3)/4 = 3 rows, leaving slots [2][1] to [2][3]
		// null; 0 attendees give 0 rows.
		int[] dimensions = new int[] { (array.length() + 3) / 4, 4 };
		planarArray = (JSONObject[][]) Array.newInstance(JSONObject.class, dimensions);		
		for (int i = 0; i < array.length(); i++) {
			// Position i fills row-major order, e.g. i = 5 lands in row 1, column 1.
			int row = i / 4;
			int column = i % 4;
			JSONObject jb = array.optJSONObject(i);
			planarArray[row][column] = jb;
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (isInit()) {
			// nullPeople is set here, not in initData, so getView's empty branch depends on
			// getCount running after initData; initData resets it to false.
			if (planarArray.length == 0) {
				nullPeople = true;
			}
			// An empty grid still reports one row so the no-attendee message can be shown.
			count = planarArray.length == 0 ? 1 : planarArray.length;
		}

		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (nullPeople) {
			TextView tv = new TextView(context);
			convertView = tv;
			tv.setWidth(-1);
			tv.setHeight(context.getPxs(100));
			tv.setText("没有参会人员 !");
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER);
		} else {
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_meeting_attendee, null);
				LinearLayout lr = ((LinearLayout) convertView);
				// The item layout is read as four LinearLayout children, each holding image, name,
				// position and company views in that child order.
				for (int i = 0; i < 4; i++) {
					LinearLayout ll = (LinearLayout) lr.getChildAt(i);
					holder.linear[i] = ll;
					final HolderInner holderInner = new HolderInner();
					holderInner.image = (ImageView) ll.getChildAt(0);
					holderInner.name = (TextView) ll.getChildAt(1);
					holderInner.position = (TextView) ll.getChildAt(2);
					holderInner.company = (TextView) ll.getChildAt(3);
					ll.setTag(holderInner);
					// uid is read at click time, and flushViewByPostion rewrites it on every bind,
					// so a recycled slot opens the attendee it currently shows.
					ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(context, FriendActivity.class);
							String args[] = new String[] { holderInner.uid };
							intent.putExtra("ARGS", args);
							context.startActivity(intent);
						}
					});
				}
				lr.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			flushViewByPostion(holder, position);
		}
		return convertView;
	}

	public void flushViewByPostion(Holder holder, int postion) {
		for (int i = 0; i < 4; i++) {
			JSONObject jObject = planarArray[postion][i];
			if (jObject == null) {
				// INVISIBLE rather than GONE keeps the empty slot's space, so filled slots in a
				// partial last row stay in their columns.
				holder.linear[i].setVisibility(View.INVISIBLE);
			} else {
				if (holder.linear[i].getVisibility() == View.INVISIBLE) {
					holder.linear[i].setVisibility(View.VISIBLE);
				}
				HolderInner holderInner = (HolderInner) holder.linear[i].getTag();
				handlerIconList(holderInner.image, jObject.optString("face"));
				holderInner.uid = jObject.optString("uid");
				holderInner.name.setText(jObject.optString("uname"));
				holderInner.company.setText(jObject.optString("company"));
				holderInner.position.setText(jObject.optString("position"));
			}
		}

	}

	private class Holder {
		private LinearLayout[] linear = new LinearLayout[4];
	}

	private class HolderInner {
		private ImageView image;
		private TextView name;
		private TextView position;
		private TextView company;
		public String uid;
	}
}
