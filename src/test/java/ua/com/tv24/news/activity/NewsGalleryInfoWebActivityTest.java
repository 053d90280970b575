/*
 * Drives the photo-gallery news screen for item 103 under Robolectric: the thumbnail grid, the
 * full-screen panel a thumbnail tap opens, swipes that step through the images, the back key, and
 * the video button. Image arrival is detected by polling until an ImageView holds a 64-pixel-wide
 * bitmap, so the tests wait on downloads rather than placeholders. One test reads the activity's
 * private downloader thread field and holds that thread's monitor to delay a download. The
 * dependence on how the activity delivers images is deliberate. Each test starts from the same
 * initial load done in load.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;

@RunWith(RobolectricTestRunner.class)
public class NewsGalleryInfoWebActivityTest {

	@Before
	public void load() throws Exception {
		// Runs before every test so each one starts from the same stored news, with "uk" and "5"
		// passed as given.
		Host.initialLoad("uk", "5");
	}

	/** The server's 64x48 image, not a placeholder. */
	private static Bitmap served(ImageView view) {
		Drawable d = view.getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// Width alone tells the served image apart from anything else. A non-bitmap drawable, or a
		// bitmap of any other width, gives null, which the polling loops read as not loaded yet.
		return b != null && b.getWidth() == 64 ? b : null;
	}

	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A right-to-left swipe on the full-screen image. */
	private static void swipeLeft(View full) {
		long t = SystemClock.uptimeMillis();
		// Four x positions from 300 down to 50 at a fixed y of 200. The first is DOWN, the last is
		// UP and the two between are MOVE, so the finger travels 250 pixels leftwards in 60 ms
		// (times t, t+20, t+40, t+60).
		float[] xs = { 300, 250, 150, 50 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE;
			// Every event shares the down time t, so the view sees one gesture. Each event is
			// recycled after dispatch because obtain takes it from a pool.
			MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xs[i], 200, 0);
			full.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void thumbnailOpensFullScreenSwipeStepsAndBackCloses() throws Exception {
		Activity a = Host.launch(new Intent("com.tv24.news.action.NewsGalleryInfo", Host.item(103)));
		GridView thumbs = (GridView) a.findViewById(R.id.thumbs);
		// Item 103 has three gallery images, and the wait below checks each of the three grid
		// cells.
		assertEquals(3, thumbs.getAdapter().getCount());
		// Polls for up to 30 s until all three cells exist and show a served bitmap; a cell is
		// null until the grid has laid it out.
		Host.idleUntil(() -> {
			for (int i = 0; i < 3; i++) {
				View cell = thumbs.getChildAt(i);
				if (cell == null || served((ImageView) cell.findViewById(R.id.galImage)) == null) {
					return false;
				}
			}
			return true;
		}, 30000);

		View full = a.findViewById(R.id.fullScreenImageParent);
		ImageView image = (ImageView) a.findViewById(R.id.newsInfoImage);
		assertEquals(View.GONE, full.getVisibility());
		// Tapping position 1, the second image, shows the full-screen panel at once, hence the
		// visibility check on the next line; the large image arrives later.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, thumbs.getAdapter().getItemId(1));
		assertEquals(View.VISIBLE, full.getVisibility());
		Host.idleUntil(() -> served(image) != null, 30000);
		Bitmap second = served(image);

		swipeLeft(full);
		ImageView up = (ImageView) a.findViewById(R.id.newsInfoImageUp);
		// The swipe has landed when the header image is loaded and the full image is a different
		// bitmap object from the second one. This compares references, so the pixel comparisons
		// below are what prove the picture changed.
		Host.idleUntil(() -> served(up) != null && served(image) != null && served(image) != second, 30000);
		int third = served(image).getPixel(10, 10);
		assertNotEquals(second.getPixel(10, 10), third);
		// the header shows the first image, so the swipe went forward
		assertNotEquals(served(up).getPixel(10, 10), third);

		// The first back press closes only the full-screen panel and leaves the activity running;
		// the second finishes it.
		back(a);
		assertEquals(View.GONE, full.getVisibility());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void imageSwipedAwayWhileLoadingDoesNotReplaceTheNext() throws Exception {
		Activity a = Host.launch(new Intent("com.tv24.news.action.NewsGalleryInfo", Host.item(103)));
		GridView thumbs = (GridView) a.findViewById(R.id.thumbs);
		ImageView image = (ImageView) a.findViewById(R.id.newsInfoImage);
		Host.idleUntil(() -> thumbs.getChildAt(0) != null, 30000);
		thumbs.performItemClick(thumbs.getChildAt(0), 0, thumbs.getAdapter().getItemId(0));
		// The private field fid holds the download thread the thumbnail tap started, so the test
		// can take that thread's monitor.
		Field fid = NewsGalleryInfoWebActivity.class.getDeclaredField("fid");
		fid.setAccessible(true);
		Thread first = (Thread) fid.get(a);
		// The downloader sends its image under its own lock, so holding it keeps the first image late.
		synchronized (first) {
			// While the monitor is held, the first image cannot be delivered, so the image loaded
			// after the swipe is the one that appears.
			swipeLeft(a.findViewById(R.id.fullScreenImageParent));
			Host.idleUntil(() -> served(image) != null, 30000);
		}
		// Pixel of the image shown after the swipe, recorded before the first download is let go.
		int second = served(image).getPixel(10, 10);
		// Leaving the block frees the lock, and join waits up to 30 s for the first downloader to
		// hand over its late image.
		first.join(30000);
		// Called with an always-true condition and no wait, so that queued main-thread work from
		// the late delivery runs before the check, which requires the post-swipe image to remain.
		Host.idleUntil(() -> true, 0);
		assertEquals(second, served(image).getPixel(10, 10));
	}

	@Test
	public void videoButtonStartsTheVideo() throws Exception {
		// The row for item 103 is updated before launch so the activity reads the video flag and
		// both paths when it starts.
		ContentValues video = new ContentValues();
		video.put("haveVideo", 1);
		video.put("fullVideoPath", "http://news-portal.example/video/103_full.mp4");
		video.put("mobileVideoPath", "http://news-portal.example/video/103_mobile.mp4");
		RuntimeEnvironment.getApplication().getContentResolver().update(NewsItemMetadata.CONTENT_URI, video,
				"webId=?", new String[] { "103" });
		Activity a = Host.launch(new Intent("com.tv24.news.action.NewsGalleryInfo", Host.item(103)));
		View button = a.findViewById(R.id.videoIcoButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("com.tv24.news.action.ShowVideo", play.getAction());
		assertEquals("103", play.getStringExtra("newsId"));
		// The title extra joins a category name and the news name with " - ".
		assertEquals("Політика - Фоторепортаж: сесія міськради", play.getStringExtra("title"));
	}
}
