/*
 * Reports app events to the analytics tracker. Each public method maps one user action to a fixed
 * category and action, uses the uri, title or provider as the label, and passes it to post, which
 * sends the event with a null value. The context argument is never read.
 */
package ua.com.tv24.news.util.ga;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The app's analytics events. The context may be null.
 */
public class GAStatsCreator {
	public static void postBrandClick(Context context, String uri) {
		post("brand", "click", uri);
	}

	public static void postSplashScreen(Context context, Boolean brand) {
		// Boolean.TRUE.equals lets a null flag count as "plain" instead of throwing on unboxing.
		post("splash", "show", Boolean.TRUE.equals(brand) ? "branded" : "plain");
	}

	public static void postNewsView(Context context, String title) {
		post("news", "view", title);
	}

	public static void postAddComment(Context context, String title) {
		post("comment", "add", title);
	}

	public static void postShare(Context context, String title, String provider) {
		// The provider goes in the action slot and the title in the label.
		post("share", provider, title);
	}

	public static void postVideo(Context context, String title) {
		post("video", "play", title);
	}

	private static void post(String category, String action, String label) {
		EasyTracker.getTracker().trackEvent(category, action, label, null);
	}
}
