/*
 * Checks how the video screen picks between the full and mobile paths of item 102, retries after a
 * playback error, and opens for an unknown news id. play writes videoQuality to the default
 * preferences, launches the screen, and returns the VideoView shadow, whose URI shows the chosen
 * path. Error and prepared events are raised by hand through the listeners the activity
 * registered.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;

@RunWith(RobolectricTestRunner.class)
public class NewsVideoActivityTest {

	private static final String FULL = "http://news-portal.example/video/102_full.mp4";
	private static final String MOBILE = "http://news-portal.example/video/102_mobile.mp4";

	@Before
	public void setUp() throws Exception {
		Host.initialLoad("uk", "5");
	}

	@Test
	public void choosesThePathByQualityAndWifi() throws Exception {
		// With no Wi-Fi, auto and good pick the mobile path and high picks the full one.
		assertEquals(MOBILE, play("auto").getVideoURIString());
		assertEquals(FULL, play("high").getVideoURIString());
		assertEquals(MOBILE, play("good").getVideoURIString());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once an active, connected Wi-Fi network is reported, auto switches to the full path.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Android answers true since API 14; the host's default is false.
		shadowOf(cm).setBackgroundDataSetting(true);
		assertEquals(FULL, play("auto").getVideoURIString());
	}

	@Test
	public void retriesOnceWithTheMobilePathAndPostsStats() throws Exception {
		List<String> hits = Host.server().statsHits;
		int before = hits.size();
		ShadowVideoView video = play("high");
		assertEquals(FULL, video.getVideoURIString());
		// An error on the full path retries with the mobile path.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(MOBILE, video.getVideoURIString());
		// When the retry plays, the quality is saved as good and a toast says only low quality
		// plays.
		video.getOnPreparedListener().onPrepared(null);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("good", PreferenceManager.getDefaultSharedPreferences(app).getString("videoQuality", null));
		assertEquals(app.getString(R.string.videoPlayingOnlyInLowQuality), ShadowToast.getTextOfLatestToast());
		// A second error does not retry again: the cannotPlay toast shows and the URI stays on the
		// mobile path.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(app.getString(R.string.cannotPlay), ShadowToast.getTextOfLatestToast());
		assertEquals(MOBILE, video.getVideoURIString());
		// statsHits is shared across tests, so only hits after the recorded size count. One of
		// them must carry idgoal=1 and the full path URL-encoded as urlref.
		Host.idleUntil(() -> hits.subList(before, hits.size()).stream()
				.anyMatch(h -> h.contains("idgoal=1")
						&& h.contains("urlref=" + URLEncoder.encode(FULL, StandardCharsets.UTF_8))), 30000);
	}

	@Test
	public void newsNotStoredOpensWithoutPlaying() throws Exception {
		Activity activity = Host.launch(new Intent("com.tv24.news.action.ShowVideo").putExtra("newsId", "999")
				.putExtra("title", "Відео"));
		// No news is stored under 999, so the screen opens without setting any video URI.
		assertNull(shadowOf((VideoView) activity.findViewById(R.id.video)).getVideoURIString());
	}

	private static ShadowVideoView play(String quality) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("videoQuality", quality).commit();
		Activity activity = Host.launch(new Intent("com.tv24.news.action.ShowVideo").putExtra("newsId", "102")
				.putExtra("title", "Відео"));
		return shadowOf((VideoView) activity.findViewById(R.id.video));
	}
}
