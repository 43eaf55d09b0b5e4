/*
 * Lays out a meeting's lecturers in a grid with four per row. initData packs the flat array into
 * rows of four, and getCount reports those rows. For an empty list, getCount returns one row and
 * sets nullPeople, which getView then reads to draw a placeholder text in place of the grid, so
 * getCount must run before getView. Each filled cell opens FriendActivity with that lecturer's id.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.activity.FriendActivity;
import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

import java.lang.reflect.Array;

import org.json.JSONObject;

public class MeetingDetailsDocentAdapter extends RootAdapter{

	JSONObject[][] planarArray;
	boolean nullPeople = false;
	public MeetingDetailsDocentAdapter(RootActivity context) {
		super(context);
	}

	@Override
	public void initData() {
		// Cleared here so that reloading with lecturers leaves placeholder mode; only getCount
		// sets it back.
		nullPeople = false;
		 // The row count rounds up: 9 lecturers give (9+3)/4 = 3 rows, the last holding one
		 // lecturer and three nulls, and 0 lecturers give 0 rows.
		 int[] dimensions = { (array.length()+4-1)/4, 4 };  
		planarArray = (JSONObject[][])(Array.newInstance(JSONObject.class, dimensions));  
		for(int i = 0;i < array.length();i++){
			// For example, index 6 lands in row 1, column 2.
			int row = i/4;
			int column = i%4;
			planarArray[row][column] = array.optJSONObject(i);
		}
	}

	@Override
	public int getCount() {
		if(isInit()){
			// An empty grid still yields one row, so the list has a place to show the placeholder.
			if(planarArray.length == 0){
				nullPeople = true;
				return 1;
			}
			return planarArray.length;
		}else{
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder is a new TextView built on each call, 100 units high as converted by
		// getPxs, and is never reused.
		if(nullPeople){
			TextView nullTV = new TextView(context);
			nullTV.setWidth(LayoutParams.MATCH_PARENT);
			nullTV.setHeight(context.getPxs(100));
			nullTV.setText("没有讲师 !");
			nullTV.setTextColor(Color.BLACK);
			nullTV.setGravity(Gravity.CENTER);
			return nullTV;
		}
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = inflater.inflate(R.layout.item_meeting_attendee,null);
			LinearLayout layout = (LinearLayout)convertView;
			// The row layout's first four children are taken as the cells, each holding image,
			// name, company and experience at children 0 to 3.
			for(int i = 0;i < 4;i++){
				LinearLayout linear = (LinearLayout)layout.getChildAt(i);
				holder.linear[i] = linear;
				HolderInner holderInner = new HolderInner();
				holderInner.image = (ImageView)linear.getChildAt(0);
				holderInner.name = (TextView)linear.getChildAt(1);
				holderInner.company = (TextView)linear.getChildAt(2);
				holderInner.experience = (TextView)linear.getChildAt(3);
				linear.setTag(holderInner);
				// The id is read when the click happens, so the listener follows whichever
				// lecturer flushViewByPostion last bound to this cell.
				linear.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, FriendActivity.class);
						intent.putExtra("ARGS", new String[]{holderInner.id});
						context.startActivity(intent);
					}
				});
			}
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		flushViewByPostion(holder,position);
		return convertView;
	}
	
	private class Holder {
		LinearLayout[] linear = new LinearLayout[4];
	}
	
	private class HolderInner{
		ImageView image;
		TextView name,company,experience;
		String id;
	}

	public void flushViewByPostion(Holder holder,int position){
		for(int i = 0;i < 4;i++){
			JSONObject jObject = planarArray[position][i];
			// Null slots only occur at the end of the last row; INVISIBLE, unlike GONE, keeps the
			// cell's space in the layout.
			if(jObject == null){
				holder.linear[i].setVisibility(View.INVISIBLE);
			}else{
				// A reused row may have hidden this cell for an earlier, shorter row, so it is
				// shown again.
				if(holder.linear[i].getVisibility() == View.INVISIBLE){
					holder.linear[i].setVisibility(View.VISIBLE);
				}
				HolderInner cellHolder = (HolderInner)holder.linear[i].getTag();
				String face = jObject.optString("face");
				handlerIconList(cellHolder.image,face);
				// The id is kept on the cell's holder for its click listener.
				cellHolder.id = jObject.optString("id");
				cellHolder.name.setText(jObject.optString("name"));
				cellHolder.company.setText(jObject.optString("position"));
				cellHolder.experience.setText(jObject.optString("experience"));
			}
		}
	}
}
