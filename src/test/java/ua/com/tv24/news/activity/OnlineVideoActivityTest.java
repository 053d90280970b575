/*
 * Checks the live-stream screen: which stream it plays for each quality setting and its fallback
 * after an error. The stream URI is set some time after launch, so play polls for up to 30 s until
 * the VideoView has one. Setup only calls Host.server(); no news load is needed.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;

@RunWith(RobolectricTestRunner.class)
public class OnlineVideoActivityTest {

	private static final String STREAM = "rtsp://media1.broadcaster.example/news24/news24_";

	@Before
	public void setUp() {
		Host.server();
	}

	@Test
	public void playsTheBalancersStreamByQuality() throws Exception {
		// Auto gives the 360p stream and high gives the source stream, both under the same STREAM
		// prefix.
		assertEquals(STREAM + "360p.stream", play("auto").getVideoURIString());
		assertEquals(STREAM + "source.stream", play("high").getVideoURIString());
	}

	@Test
	public void errorRetriesWithThe360pStream() throws Exception {
		ShadowVideoView video = play("high");
		// The latest dialog right after launch is taken as the progress dialog. It must stay up
		// through the retry and close once playback is prepared.
		Dialog progress = ShadowDialog.getLatestDialog();
		// An error on the source stream retries with the 360p one, followed by the low-quality
		// toast.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(STREAM + "360p.stream", video.getVideoURIString());
		assertTrue(progress.isShowing());
		video.getOnPreparedListener().onPrepared(null);
		assertFalse(progress.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.videoPlayingOnlyInLowQuality),
				ShadowToast.getTextOfLatestToast());
	}

	private static ShadowVideoView play(String quality) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("videoQuality", quality).commit();
		Activity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), OnlineVideoActivity.class)
				.putExtra("title", "Наживо"));
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video));
		Host.idleUntil(() -> video.getVideoURIString() != null, 30000);
		return video;
	}
}
