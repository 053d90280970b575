/*
 * Tests the preferences screen: its rows, default values, the two rows that open other screens,
 * and the back key, which clears stored news only after a language change. The default locale is
 * saved before each test and restored after, and the language preference is reset to "ua", because
 * a language change also changes Locale.getDefault(). back sends a back press, checks the screen
 * is finishing, and returns the MainActivity intent started in its place.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Locale locale;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
	}

	@After
	public void tearDown() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("language", "ua").commit();
		Locale.setDefault(locale);
	}

	@Test
	public void listsPreferencesAndOpensRubricsAndAbout() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Category headers and preferences appear in screen order and are compared by their titles
		// in the current locale.
		assertEquals(Arrays.asList(R.string.languageCategoryTitle, R.string.languageTitle, R.string.rubricCategoryTitle,
				R.string.LoadNumberTitle, R.string.rubricSettings, R.string.videoCategoryTitle, R.string.videoQualityTitle,
				R.string.infoCategoryTitle, R.string.prefAbout).stream().map(settings::getString).collect(Collectors.toList()),
				titles(settings));
		assertEquals("ua", value(settings, "language"));
		// Defaults are language "ua", loadCount "15" and videoQuality "auto".
		assertEquals("15", value(settings, "loadCount"));
		assertEquals("auto", value(settings, "videoQuality"));
		click(settings, "rubricsPref");
		assertEquals(CategoriesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings, "aboutPref");
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backClearsNewsOnlyAfterALanguageChange() throws Exception {
		Host.initialLoad("uk", "5");
		int stored = newsCount();
		assertTrue(stored > 0);
		// Back with no language change starts MainActivity without fromSplash and leaves the
		// stored news count unchanged.
		Intent main = back(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		assertFalse(main.hasExtra("fromSplash"));
		assertEquals(stored, newsCount());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<String> titles = titles(settings);
		((ListPreference) settings.getPreferenceScreen().findPreference("language")).setValue("ru");
		// Idling the main looper lets the preference change take effect, switching the default
		// locale to ru.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ru", Locale.getDefault().getLanguage());
		assertEquals("ru", value(settings, "language"));
		// The row titles read after the switch equal those read before it.
		assertEquals(titles, titles(settings));
		main = back(settings);
		// After the change, back starts MainActivity with fromSplash true and every stored news
		// row is deleted.
		assertTrue(main.getBooleanExtra("fromSplash", false));
		assertEquals(0, newsCount());
	}

	private static Intent back(SettingsActivity settings) {
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		Intent main = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	private static int newsCount() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NewsItemMetadata.CONTENT_URI,
				null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static List<String> titles(SettingsActivity settings) {
		// Each row's title is the text before the first " | ".
		return Host.rows(settings).stream().map(row -> row.split(" \\| ")[0]).collect(Collectors.toList());
	}

	private static String value(SettingsActivity settings, String key) {
		return ((ListPreference) settings.getPreferenceScreen().findPreference(key)).getValue();
	}

	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches the adapter item by identity with the preference object, and clicks every
			// position that matches.
			if (adapter.getItem(i) == settings.getPreferenceScreen().findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
	}
}
