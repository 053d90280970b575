/*
 * Checks the splash screen against the local news server. Without a stored splash image it shows
 * just the app name and logs a plain-show analytics event. After at least two seconds it starts
 * MainActivity flagged fromSplash, finishes itself, and a stats hit reaches the server. With a
 * SPLASH brand row stored, the image is shown instead. Back or a recreate during the wait must
 * leave exactly one recorded start.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.NewsServer;
import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.util.Const;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void plainSplashPostsStatsAndStartsMain() throws Exception {
		final NewsServer server = Host.server();
		// Hits carrying this device's id are counted before launch, so the final wait needs a new
		// hit and ignores any left by earlier tests.
		final long hits = runHits(server);
		long start = System.currentTimeMillis();
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The plain layout has no image view, and the only text Host.texts finds in the window is
		// the app name.
		assertNull(splash.findViewById(R.id.spash_img));
		assertEquals(splash.getString(R.string.app_name), Host.texts(splash.getWindow().getDecorView()));
		// Analytics events show up under test as EasyTracker log lines; logged compares whole
		// messages.
		assertTrue(logged("event: splash, show, plain, null"));

		Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
		// The delay before MainActivity is at least 2000 ms of wall time, measured from just
		// before the activity was built.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromSplash", false));
		assertTrue(splash.isFinishing());
		// The stats post is not tied to the MainActivity start, so it is awaited on its own.
		Host.idleUntil(() -> runHits(server) > hits, 30000);
	}

	@Test
	public void brandedSplashShowsStoredImage() throws Exception {
		// A 40x60 red PNG stored under key SPLASH in the brand provider is what makes the splash
		// branded. Its pixels are not compared; the test only checks that a bitmap was decoded
		// into the image view.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put(BrandMetadata.KEY, "SPLASH");
		values.put(BrandMetadata.DATA, png.toByteArray());
		Host.server();
		RuntimeEnvironment.getApplication().getContentResolver().insert(BrandMetadata.CONTENT_URI, values);
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		ImageView image = splash.findViewById(R.id.spash_img);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertTrue(logged("event: splash, show, branded, null"));
		Host.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
	}

	/** Only the recreated splash goes on; one left with Back and one replaced on rotation do not. */
	@Test
	public void backOrRotationDuringTheWaitStartsNoExtraMain() throws Exception {
		Host.server();
		SplashScreenActivity left = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		left.onBackPressed();
		ActivityController<SplashScreenActivity> rotated = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		rotated.recreate();
		// Sleeping 3 s passes the splash delay in wall time. Then an idle call is made whose
		// condition is already true.
		Thread.sleep(3000);
		Host.idleUntil(() -> true, 0);
		int started = 0;
		// getNextStartedActivity removes recorded starts one at a time until none is left, so the
		// loop counts them all; exactly one is expected.
		for (Intent i = shadowOf(left).getNextStartedActivity(); i != null; i = shadowOf(left).getNextStartedActivity()) {
			started++;
		}
		assertEquals(1, started);
	}

	private static long runHits(NewsServer server) {
		// A stats hit counts as this device's if its query holds "_id=" followed by
		// Const.UNIQUE_ID.
		return server.statsHits.stream().filter(q -> q.contains("_id=" + Const.UNIQUE_ID)).count();
	}

	private static boolean logged(String message) {
		// The whole message must match, including the trailing "null" field of the event text.
		return ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.equals(message));
	}
}
