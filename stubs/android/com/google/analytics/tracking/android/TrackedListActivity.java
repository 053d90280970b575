// Stand-in for the Google Analytics v2 library, written for this app: a ListActivity that tracks its view on start.
package com.google.analytics.tracking.android;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(getClass().getSimpleName());
	}
}
