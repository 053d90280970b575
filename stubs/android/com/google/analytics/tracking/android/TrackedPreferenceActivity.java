// Stand-in for the Google Analytics v2 library, written for this app: a PreferenceActivity that tracks its view on start.
package com.google.analytics.tracking.android;

import android.preference.PreferenceActivity;

public class TrackedPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackView(getClass().getSimpleName());
	}
}
