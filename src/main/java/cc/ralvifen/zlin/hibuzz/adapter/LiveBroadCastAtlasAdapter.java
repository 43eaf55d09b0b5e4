/*
 * Shows a strip of cover images, one per item's "cover" URL, and tints the row at the selected
 * index. setSelectedItem stores the index and redraws the list, so only that row carries the
 * translucent dark background on its third child view.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

import org.json.JSONObject;

public class LiveBroadCastAtlasAdapter extends RootAdapter {
	int mGalleryItemBackground;
	int selectedItem = 0;

	public LiveBroadCastAtlasAdapter(RootActivity context) {
		super(context);
		TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery1);
		// Resource id of the first attribute in the Gallery1 styleable, or 0 when the theme does
		// not set it.
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	@Override
	public int getCount() {
		if (isInit()) {
			return array.length();
		}
		return 0;
	}

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates and binds a fresh row.
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.item_live_broadcast_top_atlas, null);
		ImageView iv = (ImageView) rl.findViewById(R.id.item_live_broadcast_top_atlas);
		JSONObject jo = array.optJSONObject(position);
		handlerIconList(iv, jo.optString("cover"));
		// The highlight is black at alpha 0x20 (about 12% opacity); the other rows are reset to
		// transparent.
		if (selectedItem == position) {
			((ImageView) rl.getChildAt(2)).setBackgroundColor(0x20000000);
		} else {
			((ImageView) rl.getChildAt(2)).setBackgroundColor(Color.TRANSPARENT);
		}
		return rl;
	}
}
