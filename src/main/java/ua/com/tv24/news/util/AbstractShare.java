package ua.com.tv24.news.util;

import android.content.Intent;

import com.google.analytics.tracking.android.TrackedActivity;

import ua.com.tv24.news.activity.ShareActivity;

/**
 * Base of the news item screens: opens the share screen for the shown item.
 */
public abstract class AbstractShare extends TrackedActivity {
	public void shareThis() {
		Intent intent = new Intent(this, ShareActivity.class);
		intent.setData(getIntent().getData());
		startActivity(intent);
	}
}
