// Stand-in for the Google Analytics v2 tracker, written for this app: logs each call under tag "EasyTracker".
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String TAG = "EasyTracker";

	Tracker() {
	}

	public void trackException(String description, Throwable throwable, boolean fatal) {
		Log.w(TAG, "exception: " + description + (fatal ? " (fatal)" : ""), throwable);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event: " + category + ", " + action + ", " + label + ", " + value);
	}

	public void trackView(String view) {
		Log.i(TAG, "view: " + view);
	}
}
