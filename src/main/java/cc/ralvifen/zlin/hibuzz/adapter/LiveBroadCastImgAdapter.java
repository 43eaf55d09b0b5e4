/*
 * Supplies gallery cells, each a new ImageView sized w by h pixels and filled with the image at
 * the item's "pic" URL. The pixel sizes come from context.getPxs. The constructor reads a
 * dimension resource and the Gallery1 background attribute once.
 */
package cc.ralvifen.zlin.hibuzz.adapter;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import cc.ralvifen.zlin.hibuzz.activity.R;
import cc.ralvifen.zlin.hibuzz.base.RootActivity;

import org.json.JSONObject;

public class LiveBroadCastImgAdapter extends RootAdapter {
	int mGalleryItemBackground;
	int imgPixel;
	/**
	 * Cell size is derived from the values 88 and 80 through getPxs and is fixed for the life of
	 * the adapter.
	 */
	int w = context.getPxs(88);
	int h = context.getPxs(80);

	public LiveBroadCastImgAdapter(RootActivity context) {
		super(context);
		imgPixel = context.getResources().getDimensionPixelSize(R.dimen.app_live_broadcast_img_80);
		TypedArray a = context.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	@Override
	public int getCount() {
		// Reports no items before initialisation or when the array is null.
		return isInit() && array != null ? array.length() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = new ImageView(this.context);
		context.showLog("getView", position+"");
		JSONObject jo = array.optJSONObject(position);
		// FIT_XY stretches the image to the full cell without keeping its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(new Gallery.LayoutParams(w, h));
		String url = jo.optString("pic");
		handlerIconList(iv, url);
		return iv;
	}
}
