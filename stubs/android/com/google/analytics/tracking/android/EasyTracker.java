// Stand-in for the Google Analytics v2 library, written for this app: hands out one logging Tracker.
package com.google.analytics.tracking.android;

public class EasyTracker {
	private static final Tracker tracker = new Tracker();

	private EasyTracker() {
	}

	public static Tracker getTracker() {
		return tracker;
	}
}
