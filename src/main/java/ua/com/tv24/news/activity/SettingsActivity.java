/*
 * Shows the app's preference screen, whose entries open the categories and about screens. It
 * listens for preference changes while it exists. A change of "language" updates the app locale,
 * rebuilds the screen, resets RefreshData collections and sets languageChanged. On Back it
 * finishes and opens MainActivity; after a language change it first deletes all stored news rows
 * and passes "fromSplash".
 */
package ua.com.tv24.news.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.TrackedPreferenceActivity;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.NewsApplication;
import ua.com.tv24.news.util.RefreshData;

public class SettingsActivity extends TrackedPreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private boolean languageChanged = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and removed in onDestroy and before a rebuild, so each pass through
        // onCreate leaves one registration.
        settings.registerOnSharedPreferenceChangeListener(this);
        setContentView(R.layout.settings_layout);
        
        Preference rubricsPref = findPreference("rubricsPref");
        rubricsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(SettingsActivity.this, CategoriesActivity.class);
				startActivityForResult(intent, 0);
				return true;
			}
		});
        
        Preference aboutPref = findPreference("aboutPref");
        aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(SettingsActivity.this, AboutActivity.class);
				startActivityForResult(intent, 0);
				return true;
			}
		});
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the language key reacts; other preference changes are ignored.
		if (key.equals("language")) {
			((NewsApplication)getApplication()).updateLocaleFromProperties();
			// Unregistering before onCreate runs again avoids a second registration of the same
			// listener.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
			onCreate(null);
			languageChanged = true;
			RefreshData.resetCollections();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	boolean result = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
			Intent intent = new Intent().setClass(SettingsActivity.this, MainActivity.class);
			if (languageChanged) {
				// A delete with no selection removes every news row, so MainActivity starts
				// without the previously stored items.
				getContentResolver().delete(NewsItemMetadata.CONTENT_URI, null, null);
				intent.putExtra("fromSplash", true);
			}
			startActivity(intent);
        } else {
        	// Keys other than Back get the default handling, while Back itself is always consumed.
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
