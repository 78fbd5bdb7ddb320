// Stand-in for the Maps add-on (com.google.android.maps, a device library): the Activity base of map screens.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
