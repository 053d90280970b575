// Stand-in for the Google Analytics v2 library, written for this app: a TabActivity that tracks its view on start.
package com.google.analytics.tracking.android;

import android.app.TabActivity;

public class TrackedTabActivity extends TabActivity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(getClass().getSimpleName());
	}
}
