/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps add-on (API v1): the
 * activity that hosts a MapView. The add-on's map services are not rebuilt; this is a plain
 * Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
