/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps add-on (API v1). It moves
 * the centre and zoom of its MapView at once (no animation; no map is rendered here).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the zoom level in effect, kept within 1..21. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
