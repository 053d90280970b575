/*
 * Tests the category editor on data from the app's initial load: it must refuse to close while no
 * category is ticked, and store a dragged order and the ticks when it closes.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;

@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs the initial load in Ukrainian with five news items before each test, so the store
		// holds the three categories checked below.
		Host.initialLoad("uk", "5");
	}

	@Test
	public void refusesBackWithNoneTicked() {
		CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		// Taken before any click, so the final compare proves a refused back saved nothing.
		List<String> stored = stored();
		assertEquals(Arrays.asList("Політика", "Спорт", "Культура"), Host.rows(categories));
		ListView list = categories.getListView();
		// Reads the rows through getChildAt, which relies on all three rows being laid out in the
		// list.
		for (int i = 0; i < 3; i++) {
			CheckBox box = list.getChildAt(i).findViewById(R.id.selected);
			assertTrue(box.isChecked());
			box.performClick();
		}
		back(categories);
		assertEquals(categories.getString(R.string.selectAtLeastOne), ShadowToast.getTextOfLatestToast());
		assertFalse(categories.isFinishing());
		assertEquals(stored, stored());
	}

	@Test
	public void dragAndBackStorePositionsAndSelections() {
		CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
		ListView list = categories.getListView();
		// Unticks the second row, Спорт, so it is stored with selected 0.
		list.getChildAt(1).findViewById(R.id.selected).performClick();
		View grabber = list.getChildAt(0).findViewById(R.id.icon);
		// The point lands inside the icon only while the icon sits at the list's top-left corner,
		// as the first row's does.
		touch(list, MotionEvent.ACTION_DOWN, grabber.getWidth() / 2, grabber.getHeight() / 2);
		View target = list.getChildAt(2);
		// Releasing on the third row's middle moves Політика from position 0 to 2, shifting Спорт
		// and Культура up to 0 and 1.
		touch(list, MotionEvent.ACTION_UP, target.getWidth() / 2, (target.getTop() + target.getBottom()) / 2);
		assertEquals(Arrays.asList("Спорт", "Культура", "Політика"), Host.rows(categories));
		back(categories);
		assertTrue(categories.isFinishing());
		// Each row reads "name position selected": only Спорт is unticked.
		assertEquals(Arrays.asList("Спорт 0 0", "Культура 1 1", "Політика 2 1"), stored());
	}

	private static void touch(ListView list, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, with meta state 0.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void back(CategoriesActivity categories) {
		// Sends a full press, down then up, as a hardware key does.
		categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static List<String> stored() {
		List<String> rows = new ArrayList<>();
		// Ordered by position ascending, so the list follows the stored order.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CategoryMetadata.CONTENT_URI,
				new String[] { "name", "position", "selected" }, null, null, "position asc");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		}
		c.close();
		return rows;
	}
}
