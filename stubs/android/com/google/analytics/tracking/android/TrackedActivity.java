// Stand-in for the Google Analytics v2 library, written for this app: a Activity that tracks its view on start.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class TrackedActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(getClass().getSimpleName());
	}
}
