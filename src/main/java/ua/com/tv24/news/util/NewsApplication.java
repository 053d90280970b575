package ua.com.tv24.news.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class NewsApplication extends Application {
	/**
	 * Set once a refresh failure has been shown; the splash screen clears it on each start.
	 */
	public static boolean connectionErrorMessageWasShownOnce = false;

	@Override
	public void onCreate() {
		super.onCreate();
		updateLocaleFromProperties();
	}

	/**
	 * Applies the stored "language" preference (default "ua") as the process default locale and to
	 * the base context's resources.
	 */
	public void updateLocaleFromProperties() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = new Configuration();
		String language = prefs.getString("language", "ua");
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
}
