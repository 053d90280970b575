/*
 * Tests the news list for category 1: paging with the load-more button, opening rows, tag
 * filtering, the button that counts and loads newer news, and the thumbnail download queue. Rows
 * are compared by title. shown keeps the row texts that contain " | ", and names looks each
 * expected webId up in the content provider, so the expected lists follow the stored data.
 * answered waits for the progress bar pb to hide, which ends each load. Setup fixes loadCount at
 * "5" and clears RefreshData's collections before every test.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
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
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.ImageWithType;
import ua.com.tv24.news.util.RefreshData;
import ua.com.tv24.news.util.ThumbnailImageDownloader;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

	@Before
	public void load() throws Exception {
		Host.initialLoad("uk", "5");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("loadCount", "5").commit();
		RefreshData.resetCollections();
	}

	/** A thumbnail host that accepts the connection and then sends nothing holds the queue only until the read times out. */
	@Test
	public void stalledThumbnailDoesNotStopTheNext() throws Exception {
		// A loopback socket on a free port with a backlog of 1. The test never accepts or writes,
		// so a connection to it gets no answer and its read stalls.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ThumbnailImageDownloader tid = ThumbnailImageDownloader.getInstance();
			String next = "http://news-portal.example/img/thumb/after-stall.png";
			tid.putImageToDownloadQueue(new ImageWithType("http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + silent.getLocalPort() + "/stalled.png", 0));
			// The second image is queued behind the stalled one. It reaches the cache within 30 s
			// only if the stalled read gives up; the socket closes when the try block ends.
			tid.putImageToDownloadQueue(new ImageWithType(next, 0));
			Host.idleUntil(() -> tid.getCache().containsKey(next), 30000);
		}
	}

	@Test
	public void listPagesOpensFiltersAndNavigates() throws Exception {
		final NewsListActivity list = (NewsListActivity) Host.launch(intent());
		answered(list);
		// With loadCount 5 the first page holds items 101 to 105.
		assertEquals(names(101, 102, 103, 104, 105), shown(list));

		// The list has one row ahead of the news, so position 1 opens 101 and position 3 opens
		// 103.
		assertOpens(list, 1, "com.tv24.news.action.NewsInfo", 101);
		assertOpens(list, 3, "com.tv24.news.action.NewsGalleryInfo", 103);
		list.findViewById(R.id.settingsButton).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.showOnlineButton).performClick();
		assertEquals(OnlineVideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		Button more = list.findViewById(R.id.loadMoreButton);
		// Each click appends a page: five more up to 110, five more up to 115, then the last two
		// up to 117. After the third click the button hides and the end-of-category toast shows.
		for (int end : new int[] { 110, 115, 117 }) {
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			answered(list);
			assertEquals(names(range(101, end)), shown(list));
		}
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(list.getString(R.string.newsLoadedToTheEndCategory), ShadowToast.getTextOfLatestToast());

		// Child 2 of the tag row is the "економіка" tag. Child 0, clicked afterwards, removes the
		// filter and brings back items 101 to 105 with the load-more button.
		Button tag = (Button) ((LinearLayout) list.findViewById(R.id.tagsLayout)).getChildAt(2);
		assertEquals("економіка", tag.getText().toString());
		tag.performClick();
		answered(list);
		assertEquals(names(101, 104, 106, 108, 110), shown(list));
		((LinearLayout) list.findViewById(R.id.tagsLayout)).getChildAt(0).performClick();
		answered(list);
		assertEquals(names(range(101, 105)), shown(list));
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void countsAndLoadsNewerNews() throws Exception {
		// A later visit of a category whose 3 newest news are not stored yet.
		RefreshData.getCategoriesLoaded().add("1");
		RuntimeEnvironment.getApplication().getContentResolver().delete(NewsItemMetadata.CONTENT_URI,
				"categoryId=1 and webId in (101, 102, 103)", null);
		// Built with setup() and checked before answered, so the rows shown are the stored ones:
		// 104 and 105.
		NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent()).setup().get();
		assertEquals(names(104, 105), shown(list));
		answered(list);
		Button up = list.findViewById(R.id.loadMoreUpButton);
		assertEquals(View.VISIBLE, up.getVisibility());
		// Once the count of newer news arrives, the up button names 3, the three rows deleted
		// above.
		assertEquals(list.getString(R.string.loadNMoreNews24, 3), up.getText().toString());
		// The click loads those three, hides the button and puts 101 to 103 above 104 and 105.
		up.performClick();
		answered(list);
		assertEquals(View.GONE, up.getVisibility());
		assertEquals(names(101, 102, 103, 104, 105), shown(list));
	}

	@Test
	public void rowTappedAsSoonAsShownOpensItsItem() throws Exception {
		NewsListActivity list = (NewsListActivity) Host.launch(intent());
		// The row is tapped right after launch, before answered, and must still open item 101.
		Intent tapped = assertOpens(list, 1, "com.tv24.news.action.NewsInfo", 101);
		answered(list);
		TextView title = Host.launch(tapped).findViewById(R.id.newsInfoHeader);
		assertEquals(names(101).get(0), title.getText().toString());
	}

	private static Intent intent() {
		return new Intent(Intent.ACTION_VIEW, NewsItemMetadata.CONTENT_URI).putExtra("categoryId", "1");
	}

	private static void answered(final NewsListActivity list) throws InterruptedException {
		Host.idleUntil(() -> list.findViewById(R.id.pb).getVisibility() == View.GONE, 30000);
	}

	private static Intent assertOpens(NewsListActivity list, int position, String action, int webId) {
		ListView lv = list.getListView();
		// performItemClick needs a row view, so getView builds a fresh one for the position with
		// no recycled view.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(Host.item(webId), started.getData());
		return started;
	}

	/** The news titles of the rows shown (rows without a date are the list's buttons). */
	private static List<String> shown(NewsListActivity list) {
		List<String> names = new ArrayList<>();
		for (String row : Host.rows(list)) {
			if (row.contains(" | ")) {
				// The title is the text before the first " | ".
				names.add(row.substring(0, row.indexOf(" | ")));
			}
		}
		return names;
	}

	private static int[] range(int from, int to) {
		// Both ends are included: range(101, 105) gives the five ids 101 to 105.
		return java.util.stream.IntStream.rangeClosed(from, to).toArray();
	}

	private static List<String> names(int... webIds) {
		List<String> names = new ArrayList<>();
		for (int webId : webIds) {
			// Titles come from the stored rows, so the expected names match whatever the data
			// holds.
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Host.item(webId), null, null, null, null);
			c.moveToFirst();
			names.add(c.getString(c.getColumnIndex(NewsItemMetadata.NAME)));
			c.close();
		}
		return names;
	}
}
