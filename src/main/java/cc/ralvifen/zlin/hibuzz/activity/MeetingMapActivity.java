/*
 * Shows a meeting's location on a map beside the user's own position and offers a directions link
 * between them. onCreate must bind views first (initialBtns), then attach listeners and configure
 * the map, because those steps read mapView and btn_getPath. It then fills the shared state
 * lat/lon, endLat/endLon, the GeoPoints and the bitmaps from UserInfo and the launching Intent. A
 * single MapOverLay reads that state on every redraw, and the button listener reads it again on
 * each click.
 */
package cc.ralvifen.zlin.hibuzz.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.ralvifen.zlin.hibuzz.util.MActivity;
import cc.ralvifen.zlin.hibuzz.util.UserInfo;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MeetingMapActivity extends MapActivity {
	private MapController mapController;  
	MapView mapView;
	Button btn_getPath;
	TextView tv_address,tv_distance;
	/**
	 * A value of 0 means "unknown": every later check tests lat > 0 or endLat > 0 rather than
	 * using a separate flag.
	 */
	double lat = 0, lon = 0,endLat = 0,endLon=0;
	GeoPoint startGeo,endGeo;
	Bitmap start_image,end_image,meeting_image;
	public List<Overlay> overLayList;
	/**
	 * Pixel offsets for the cover image, set only when a "bitmap_cover" extra is present.
	 */
	int absent,meeting_left,meeting_top;
	Paint clearPaint = new Paint();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_map);
		
		initHeader();
		initialBtns();
		initialListener();
		this.initialMap();
		setPaint();
			
		this.meeting_image = (Bitmap) this.getIntent()
				.getParcelableExtra("bitmap_cover");
		
		// Right-aligns the cover 304dp from the left edge; at density 2.0 a 200px-wide cover gives
		// 608 - 200 = 408px.
		if (this.meeting_image != null) {
			this.meeting_left = getPxs(304);
			this.meeting_left -= this.meeting_image.getWidth();
			this.meeting_top = getPxs(16);	
			absent = getPxs(8);
		}
		
		//用户所在位置
		if (UserInfo.isLocation()) {
			lat = Double.parseDouble(UserInfo.getLatitude());
			lon = Double.parseDouble(UserInfo.getLongitude());	
			
			this.start_image = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.map_start_point);
			// GeoPoint takes microdegrees; a latitude of 30.5 becomes 30500000 after truncation.
			int latE6 = (int)(lat * 1E6);
			int lonE6 = (int)(lon * 1E6);
			this.startGeo = new GeoPoint(latE6,lonE6);
		}
		
		//目的地
		endLat = this.getIntent().getDoubleExtra("endLat", 0);
		endLon = this.getIntent().getDoubleExtra("endLon", 0);
		if (endLat>0){
			this.end_image = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.map_end_point);
			int latE6 = (int)(endLat * 1E6);
			int lonE6 = (int)(endLon * 1E6);
			this.endGeo = new GeoPoint(latE6,lonE6);
		}
		
		// Added after the start, end and cover fields are set; the overlay reads them on every
		// draw and skips any that are still null.
		overLayList.add(new MapOverLay());
		//定位地图
		if (endLat>0){
			// Centres on the destination when known, else on the user's position, else on a fixed
			// point.
			mapController.animateTo(new GeoPoint((int)(endLat *1E6),(int)(endLon*1E6)));
		}else if (UserInfo.isLocation()){
			mapController.animateTo(new GeoPoint((int)(lat *1E6),(int)(lon*1E6)));
		}else{
			mapController.animateTo(new GeoPoint(39916670,116416670));
		}
		
		this.tv_address.setText(this.getIntent().getStringExtra("address"));
		
		//计算距离
		if (lat>0&&endLat>0){
			// Both coordinates must be positive before GetDistance is called, and the result is
			// treated as metres.
			int meters = MActivity.GetDistance(lat,lon,endLat,endLon);
			Log.i("mylog", "km: "+meters);
			// Integer division truncates to hundreds of metres before dividing by 10.0, so 12345 m
			// becomes 123, then 12.3 km.
			this.tv_distance.setText(String.valueOf(meters/100/10.0)+"km");
		}else{
			this.tv_distance.setText("位置缺失,无法计算距离");
		}
	}

	/**
	 * Requires mapView to be bound already; it caches the controller and overlay list that
	 * onCreate uses afterwards.
	 */
	public void initialMap() {
		this.mapController = mapView.getController();
		this.mapController.setZoom(13); // Zoom 1 is world view
		mapView.setTraffic(false);
		mapView.setSatellite(false);
		mapView.setStreetView(false);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapView.setEnabled(true);
		this.overLayList = mapView.getOverlays();	
	}

	public void initialBtns() {	

		this.mapView = (MapView)this.findViewById(R.id.map_mapview);
		this.btn_getPath = (Button)this.findViewById(R.id.map_btn_getpath);
		this.tv_address = (TextView)this.findViewById(R.id.map_tv_address);
		this.tv_distance = (TextView)this.findViewById(R.id.map_tv_distance);
	}
	
	public void initialListener(){
		this.btn_getPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// msg stays null only when both positions are known, and that is the only case
				// where the dialog is not shown.
				String msg = null;
				if (lat<=0){
					msg = "定位失败, 无法获取路线";
				}else if(endLat<=0){
					msg = "会议地理位置信息缺失,无法获取路线";
				}
				
				if (lat>0&&endLat>0){
					// Each %s formats a double with its full precision, so coordinates are passed
					// exactly as held.
					String url = String.format(
							"http://ditu.google.cn/maps?f=d&source=s_d&saddr=%s,%s&daddr=%s,%s&hl=zh&t=m&dirflg=h",
							lat,lon,endLat,endLon);
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);		
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					
					startActivity(intent);
					
					
					Log.i("mylog", "url: "+url);
				}else
					new AlertDialog.Builder(MeetingMapActivity.this).setTitle("提示")
					.setMessage(msg).setPositiveButton("确定", null).show();
				
			}

		});
	}
	
	/**
	 * Required by MapActivity; returning false reports that no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** 处理后退键 */
	protected void initHeader(){
		this.findViewById(R.id.header1_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MeetingMapActivity.this, PrimaryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MeetingMapActivity.this.startActivity(intent);				
			}
		});
		this.findViewById(R.id.header2_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MeetingMapActivity.this.finish();	
			}
		});
		this.findViewById(R.id.header_progress_case).setVisibility(View.GONE);
		((Button)this.findViewById(R.id.header2_title)).setText(getIntent().getStringExtra("title"));
	}
	

	/**
	 * Builds the CLEAR-mode paint the overlay uses to punch a transparent square into the cover
	 * image.
	 */
	private void setPaint()
	{
		this.clearPaint = new Paint();
		this.clearPaint.setAntiAlias(true);
		this.clearPaint.setStyle(Paint.Style.FILL);
		this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	class MapOverLay extends Overlay
	{
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
		{
			// Calls the three-argument draw so the base class still draws on both shadow and
			// non-shadow passes.
			super.draw(canvas, mapView, shadow);
			Paint paint = new Paint();
			Point p;
			
			if (start_image != null){
				p = new Point();
				mapView.getProjection().toPixels(startGeo, p);
				// Offsets by half the bitmap size so the icon is centred on the point; a 32px icon
				// at (100,200) is drawn from (84,184).
				canvas.drawBitmap(start_image, p.x - start_image.getWidth() / 2, p.y - start_image.getHeight() / 2, paint);
			}
			
			//目的地图标
			if (end_image!=null) {
				p = new Point();
				mapView.getProjection().toPixels(endGeo, p);
				canvas.drawBitmap(end_image, p.x - end_image.getWidth() / 2, p.y - end_image.getHeight() / 2, paint);
			}
					
			//会议图片
			if(meeting_image != null ){
				
				
				// Draws into a fresh ARGB_8888 copy so the CLEAR paint makes pixels transparent
				// without altering meeting_image.
				Bitmap bit = Bitmap.createBitmap(
						meeting_image.getWidth(), meeting_image.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canv = new Canvas(bit);
				canv.drawBitmap(meeting_image, 0, 0, paint);
				// Clears an absent-by-absent (8dp) square in the copy's top-left corner.
				canv.drawRect(0, 0, absent, absent, clearPaint);
								
				canvas.drawBitmap(bit, meeting_left, meeting_top, paint);								

			}
						
			// Returning true keeps the map redrawing this overlay.
			return true;
		}
	}
	
	/**
	 * Converts density-independent pixels to pixels at the device's density, truncating to int.
	 */
	public int getPxs(int dps){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dps,getResources().getDisplayMetrics());
	}
	
    public int getDps(int pxs){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				pxs,getResources().getDisplayMetrics());
	} 

}
