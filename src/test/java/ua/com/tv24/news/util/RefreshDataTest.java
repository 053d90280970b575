/*
 * Exercises RefreshData, the thread that loads the feed into the providers, against the local
 * server. A full load merges the feed's categories and brands with what was stored. While one
 * paging request runs, a second one queues, a third is refused, and a count request replies with a
 * count. Shutting a busy worker down lets it finish and end, while getInstance hands out a working
 * replacement. Replies arrive as Messages on main-looper handlers, and rows reads provider columns
 * back as one string for comparison.
 */
package ua.com.tv24.news.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.RefreshData.RefreshDirection;

@RunWith(RobolectricTestRunner.class)
public class RefreshDataTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void reloadKeepsUserChoicesAndDropsWhatTheFeedLacks() throws Exception {
		// Stored before the load: Спорт, unselected and at position 7, and an extra category 9,
		// Архів, that the feed lacks. The test also stores one news item in category 9 and a brand
		// keyed OLD.
		category("2", "Спорт", 0, 7);
		category("9", "Архів", 1, 0);
		ContentValues news = new ContentValues();
		for (String column : new String[] { "cmsId", "webId", "name", "summary", "pubTime", "img", "time", "haveVideo",
				"haveComments", "isPhotoNews", "commentsCount", "lastComment", "commentUser", "commentTime", "commentTimeString",
				"bigImage", "imagesData", "tags", "isLoadedByTag", "fullVideoPath", "mobileVideoPath", "isLoadedFromNewsLink" }) {
			news.putNull(column);
		}
		news.put(NewsItemMetadata.CATEGORY_ID, 9);
		resolver.insert(NewsItemMetadata.CONTENT_URI, news);
		ContentValues brand = new ContentValues();
		brand.put(BrandMetadata.KEY, "OLD");
		resolver.insert(BrandMetadata.CONTENT_URI, brand);

		Host.initialLoad("uk", "5");
		// After the load, the feed's categories 1 to 3 are present and Архів is gone. Спорт keeps
		// selected 0 and position 7, so earlier user choices survive the reload.
		assertEquals("1 Політика 1 3, 2 Спорт 0 7, 3 Культура 1 4",
				rows(CategoryMetadata.CONTENT_URI, null, "cmsId", "cmsId", "name", "selected", "position"));
		// News in the dropped category 9 is deleted with it, and the OLD brand gives way to the
		// feed's HEADER and SPLASH.
		assertEquals("", rows(NewsItemMetadata.CONTENT_URI, "categoryId=9", null, "_id"));
		assertEquals("HEADER, SPLASH", rows(BrandMetadata.CONTENT_URI, null, "key", "key"));
	}

	@Test
	public void pagingMarksQueueAndCount() throws Exception {
		Host.initialLoad("uk", "5");
		RefreshData rd = RefreshData.getInstance();
		Reply down = new Reply();
		Reply count = new Reply();
		// The DOWN request for category 3 starts work, and the test waits until isActiveRefresh
		// reports it running before sending more.
		assertTrue(rd.requestRefresh(down, context, 3, RefreshDirection.DOWN, "uk", "5", null, null, false, false, false));
		Host.idleUntil(rd::isActiveRefresh, 30000);
		// The pubTime of web item 104 is the from value of the next UP request. That request also
		// differs from the others by a true tenth argument, and its reply carries a count.
		long from = Long.parseLong(rows(NewsItemMetadata.CONTENT_URI, "webId=104", null, "pubTime"));
		assertTrue(rd.requestRefresh(count, context, 1, RefreshDirection.UP, "uk", "5", from, null, false, true, false));
		// A third request made while the earlier two are pending is refused, and requestRefresh
		// returns false.
		assertFalse(rd.requestRefresh(new Reply(), context, 2, RefreshDirection.DOWN, "uk", "5", null, null, false, false, false));
		Host.idleUntil(() -> down.msg != null && count.msg != null, 30000);

		assertEquals(RefreshData.REFRESH_OK, down.msg.what);
		assertEquals(0, count.msg.what);
		// The count sits in the reply's data bundle. The default of -1 shows whether the key is
		// there at all.
		assertEquals(3, count.msg.getData().getInt("count", -1));
		// After paging DOWN, category 3 in uk is marked loaded to the end. The mark does not hold
		// for the tag кіно, and a new initial load clears it.
		assertTrue(rd.checkIfLoadedToTheEnd(3, RefreshDirection.DOWN, "uk", null));
		assertFalse(rd.checkIfLoadedToTheEnd(3, RefreshDirection.DOWN, "uk", "кіно"));
		Host.initialLoad("uk", "5");
		assertFalse(rd.checkIfLoadedToTheEnd(3, RefreshDirection.DOWN, "uk", null));
	}

	@Test
	public void shutDownWhileBusyEndsThatWorkerAndKeepsItsReplacement() throws Exception {
		Host.initialLoad("uk", "5");
		RefreshData old = RefreshData.getInstance();
		Reply busy = new Reply();
		assertTrue(old.requestRefresh(busy, context, 1, RefreshDirection.UP, "uk", "5", null, null, false, false, false));
		Host.idleUntil(old::isActiveRefresh, 30000);
		// After shutDown on a busy worker, getInstance gives another instance. The busy one still
		// delivers its reply, and its thread then ends within 10 s.
		old.shutDown();
		RefreshData replacement = RefreshData.getInstance();
		Host.idleUntil(() -> busy.msg != null, 30000);
		old.join(10000);
		assertFalse(old.isAlive());
		// The replacement stays the instance that getInstance returns, and it handles a new UP
		// request normally.
		assertSame(replacement, RefreshData.getInstance());
		Reply next = new Reply();
		assertTrue(replacement.requestRefresh(next, context, 1, RefreshDirection.UP, "uk", "5", null, null, false, false, false));
		Host.idleUntil(() -> next.msg != null, 30000);
		assertEquals(RefreshData.REFRESH_OK, next.msg.what);
	}

	/**
	 * Inserts a category with the given cms id, name, selected flag and position. Tags and icon
	 * paths are empty, and the icon date is fixed.
	 */
	private void category(String cmsId, String name, int selected, int position) {
		ContentValues values = new ContentValues();
		values.put(CategoryMetadata.CMS_ID, cmsId);
		values.put(CategoryMetadata.NAME, name);
		values.put(CategoryMetadata.SELECTED, selected);
		values.put(CategoryMetadata.POSITION, position);
		values.put(CategoryMetadata.TAGS, "");
		values.put(CategoryMetadata.ICONACTIVEPATH, "");
		values.put(CategoryMetadata.ICONINACTIVEPATH, "");
		values.put(CategoryMetadata.ICONUPDATEDDATE, "2024-05-01");
		resolver.insert(CategoryMetadata.CONTENT_URI, values);
	}

	/** The rows' values of those columns, joined by " " within a row and ", " between rows. */
	private String rows(Uri uri, String where, String order, String... columns) {
		StringBuilder sb = new StringBuilder();
		// Columns are read by index in the order given, and rows come in the given order or the
		// provider's own when order is null. A query with no rows yields an empty string.
		Cursor c = resolver.query(uri, columns, where, null, order);
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? ", " : "");
			for (int i = 0; i < columns.length; i++) {
				sb.append(i > 0 ? " " : "").append(c.getString(i));
			}
		}
		c.close();
		return sb.toString();
	}

	/**
	 * A handler on the main looper that keeps the last message it received; tests wait until msg
	 * is set.
	 */
	private static final class Reply extends Handler {
		Message msg;

		Reply() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message m) {
			// The message is copied because the Looper recycles the original once handleMessage
			// returns. The copy keeps what and data for the assertions.
			msg = Message.obtain(m);
		}
	}
}
