/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps add-on (API v1). No map tiles
 * are rendered: it is a plain FrameLayout, usable from a layout XML, that keeps the state the app
 * sets (centre, zoom, overlays, map modes), paints a plain background and draws its overlays on
 * top, positioned through a linear Projection.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean traffic, satellite, streetView, builtInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(1, Math.min(21, level));
		invalidate();
		return zoom;
	}

	public void setTraffic(boolean on) {
		traffic = on;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public void setStreetView(boolean on) {
		streetView = on;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public Projection getProjection() {
		final GeoPoint c = center;
		final int w = getWidth(), h = getHeight();
		// pixels per microdegree at this zoom
		final double scale = 256.0 * (1 << zoom) / 360e6;
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(w / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) * scale);
				out.y = (int) Math.round(h / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) * scale);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only the satellite flag changes what is drawn. The traffic, street view and built-in
		// zoom flags are stored with no effect, whereas the add-on shows those layers and
		// controls.
		canvas.drawColor(satellite ? Color.rgb(70, 90, 60) : Color.rgb(232, 228, 218));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}
}
