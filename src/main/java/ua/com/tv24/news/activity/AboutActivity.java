/*
 * Fills the about screen: the header reads the application name, a space and the installed
 * package's versionName, and the bottom text is a fixed string resource. If the package lookup
 * fails, the exception goes to the analytics tracker and the version stays empty, so the header
 * shows just the name and a trailing space.
 */
package ua.com.tv24.news.activity;

import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;

import ua.com.tv24.news.R;

/**
 * Shows the application name with its version, and the development note.
 */
public class AboutActivity extends TrackedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can no longer be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
		((TextView) findViewById(R.id.about_header_text)).setText(getString(R.string.app_name) + " " + version);
		((TextView) findViewById(R.id.about_bottom_text)).setText(R.string.aboutDevelopment);
	}
}
