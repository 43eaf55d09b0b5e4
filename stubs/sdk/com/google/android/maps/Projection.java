/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps add-on (API v1). No map is
 * rendered here: the projection is a plain linear (equirectangular) mapping around the map's
 * centre, 256 * 2^zoom pixels for 360 degrees, the same in both directions.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Only toPixels is declared; the add-on's Projection also offers fromPixels.
 */
public interface Projection {
	/** The screen position of a point; fills out (or a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
