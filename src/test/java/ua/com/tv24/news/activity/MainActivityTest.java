/*
 * Tests the tabbed main screen. One test covers a first start on an empty store, which must load
 * the categories into tabs, fetch every icon and the header brand, and open the brand link on a
 * tap. The other checks that rebuilding the tabs keeps only the selected categories, sorted by
 * position.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.db.metadata.CategoryMetadata;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartLoadsTabsIconsAndBrand() throws Exception {
		// Only starts the server; unlike the other test, nothing is loaded beforehand.
		Host.server();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("fromSplash", true)).setup();
		final MainActivity main = controller.get();
		Host.idleUntil(() -> main.getTabWidget().getTabCount() > 0, 30000);
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		// The first dialog shown is the load's progress dialog, which must be dismissed by now.
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		assertEquals("[Політика, Спорт, Культура]", tabs(main).toString());
		Activity list = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(list instanceof NewsListActivity);
		// The first tab is Політика, the category with cmsId "1".
		assertEquals("1", list.getIntent().getStringExtra("categoryId"));
		// Waits until all three categories have both icons and the HEADER brand has its image
		// data.
		Host.idleUntil(() -> count(CategoryMetadata.CONTENT_URI, "iconActive is not null and iconInactive is not null") == 3
				&& count(BrandMetadata.CONTENT_URI, "key='HEADER' and DATA is not null") == 1, 30000);
		idle(main);

		// Runs the resume path again now that the brand is stored; the brand view is then expected
		// to be visible.
		controller.pause().resume();
		View topBrand = main.findViewById(R.id.topBrand);
		assertEquals(View.VISIBLE, topBrand.getVisibility());
		// Drops activities started earlier, so the next one checked is the click's.
		shadowOf((Activity) main).clearNextStartedActivities();
		topBrand.performClick();
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://newsportal.example/"), open.getData());
		// Matches the event GAStatsCreator.postBrandClick sends: category brand, action click, the
		// uri as label, a null value.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(l -> l.msg.equals("event: brand, click, http://newsportal.example/, null")));
		idle(main);
	}

	@Test
	public void rebuildShowsOnlySelectedCategoriesInNewOrder() throws Exception {
		Host.initialLoad("uk", "5");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("[Політика, Спорт, Культура]", tabs(main).toString());
		idle(main);
		update("2", 0, 1);
		update("3", 1, 0);
		// Stored state: Спорт unselected at 1, Культура selected at 0, Політика selected at 2, so
		// the rebuilt tabs read Культура, Політика.
		update("1", 1, 2);
		main.rebuildTabs();
		assertEquals("[Культура, Політика]", tabs(main).toString());
		idle(main);
	}

	/** Waits until the shown news list has its answer. */
	private static void idle(MainActivity main) throws InterruptedException {
		final Activity list = main.getLocalActivityManager().getCurrentActivity();
		// The news list hides its pb view once its answer has arrived.
		Host.idleUntil(() -> list.findViewById(R.id.pb).getVisibility() == View.GONE, 30000);
	}

	private static List<String> tabs(MainActivity main) {
		List<String> names = new ArrayList<>();
		TabWidget widget = main.getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++) {
			// Each tab's label is read from its android.R.id.title view.
			names.add(((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return names;
	}

	private static void update(String cmsId, int selected, int position) {
		ContentValues values = new ContentValues();
		values.put(CategoryMetadata.SELECTED, selected);
		values.put(CategoryMetadata.POSITION, position);
		// Rows are matched on cmsId, the feed's category id.
		resolver().update(CategoryMetadata.CONTENT_URI, values, "cmsId=?", new String[] { cmsId });
	}

	private static int count(Uri uri, String where) {
		Cursor c = resolver().query(uri, null, where, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
}
