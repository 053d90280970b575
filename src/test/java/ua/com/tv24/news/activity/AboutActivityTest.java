/*
 * Checks that the about screen shows the app name with its version and the development note, both
 * taken from the string resources.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ua.com.tv24.news.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsNameVersionAndDevelopmentNote() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The header has to be exactly the app_name string followed by " 1.0".
		assertEquals(about.getString(R.string.app_name) + " 1.0",
				((TextView) about.findViewById(R.id.about_header_text)).getText().toString());
		assertEquals(about.getString(R.string.aboutDevelopment),
				((TextView) about.findViewById(R.id.about_bottom_text)).getText().toString());
	}
}
