/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps add-on (API v1): something drawn
 * over the map. MapView calls draw(canvas, mapView, shadow, when) for each of its overlays, first
 * the shadow pass and then the normal pass, as the add-on does.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws through draw(canvas, mapView, shadow); true asks for another frame. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
