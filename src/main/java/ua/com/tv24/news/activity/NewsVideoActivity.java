/*
 * Plays the video of one stored news item, chosen by the "newsId" extra, in a full-screen
 * VideoView with a MediaController. onCreate reads the item's full and mobile video paths from the
 * content provider and hands them to playVideo, which picks a URL from the "videoQuality"
 * preference and the network type, starts playback and posts stats. If playback fails, the error
 * listener calls playVideo once more with the mobile path. If that second try succeeds, "good" is
 * stored as the quality, so later choices fall to the mobile path. onPause and onResume share
 * playbackStarted and videoProgress to pause and resume at the saved position.
 */
package ua.com.tv24.news.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.ga.GAStatsCreator;

public class NewsVideoActivity extends TrackedActivity {
	
	private VideoView video;
	private MediaController ctlr;
	/**
	 * Set once playVideo starts a URL and cleared by the error listener, so the lifecycle methods
	 * touch the player only while a play attempt is live.
	 */
	private boolean playbackStarted = false;
	/**
	 * Position in milliseconds saved by onPause; zero means nothing to restore.
	 */
	private int videoProgress = 0;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.video_player);

		String newsId = getIntent().getExtras().getString("newsId");
		
		// Only the first row whose webId equals the extra is used; with no match nothing plays.
		Cursor c = getContentResolver().query(NewsItemMetadata.CONTENT_URI, null, "webId=?", new String[]{newsId}, null);

		if (c.moveToFirst()) {
			int ind = c.getColumnIndex("fullVideoPath");
			String fullVideoPath = c.getString(ind);
			ind = c.getColumnIndex("mobileVideoPath");
			String mobileVideoPath = c.getString(ind);
			playVideo(fullVideoPath, mobileVideoPath, false);
		}
		c.close();
}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		// With no stored row, playVideo never ran and there is no controller.
		if(ctlr != null && !ctlr.isShowing()) {
			ctlr.show();
		}
        // A saved position of 42000 ms makes the video seek back to 42 seconds before restarting.
        if (playbackStarted && videoProgress != 0) {
        	video.seekTo(videoProgress);
			video.start();
		}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
		if (playbackStarted) {
			video.pause();
			videoProgress = video.getCurrentPosition();
		}
    }
	
	private void playVideo(final String fullVideoPath, final String mobileVideoPath, final boolean isSecondTry) {
		String urlString = prepareVideoUrlString(fullVideoPath, mobileVideoPath, isSecondTry);
		Uri uri = Uri.parse(urlString);
		
		// The view and a fresh controller are set up on every call, so the retry replaces the
		// first attempt's controller.
		video = (VideoView) findViewById(R.id.video);
		video.requestFocus();
		ctlr = new MediaController(this);
		ctlr.setMediaPlayer(video);
		video.setMediaController(ctlr);
		video.setVideoURI(uri);
		playbackStarted = true;
		video.start();
		video.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Clearing the flag keeps onPause and onResume off a player that has failed; the
				// retry sets it again.
				playbackStarted = false;
				
				// The first failure retries with isSecondTry true, which forces the mobile path; a
				// failure on that second try only shows a toast.
				if (!isSecondTry) {
					playVideo(fullVideoPath, mobileVideoPath, true);
				} else {
					Toast.makeText(NewsVideoActivity.this, NewsVideoActivity.this.getString(R.string.cannotPlay), Toast.LENGTH_LONG).show();
				}
				// Returning true marks the error as handled by this listener.
				return true;
			}
		});
		video.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (isSecondTry) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = prefs.edit();
					// Any value other than "auto" and "high" selects the mobile path in
					// prepareVideoUrlString, so later videos skip the full path.
					editor.putString("videoQuality", "good");
					editor.commit();
					Toast.makeText(NewsVideoActivity.this, NewsVideoActivity.this.getString(R.string.videoPlayingOnlyInLowQuality), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		/**
		 * Posting video stats
		 * */
		postVideoStats(urlString);
	}
	
	private String prepareVideoUrlString(final String fullVideoPath, final String mobileVideoPath, final boolean isSecondTry) {
		String urlString = null;
		if (isSecondTry) {
			urlString = mobileVideoPath;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String videoQuality = prefs.getString("videoQuality", "auto");
			// A missing or "auto" value picks by connection, with Wi-Fi giving the full path and
			// anything else the mobile one; "high" always gives the full path.
			if (videoQuality == null || videoQuality.equals("auto")) {
				videoQuality = "auto";
			}
			if (videoQuality.equals("auto")) {
				if (isWifiConnection()) {
					urlString = fullVideoPath;
				} else {
					urlString = mobileVideoPath;
				}
			} else {
				if (videoQuality.equals("high")) {
					urlString = fullVideoPath;
				} else {
					urlString = mobileVideoPath;
				}
			}
		}
		return urlString;
	}
	
	private boolean isWifiConnection() {
		boolean result = false;
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
	    // True only with an active network, background data allowed, type Wi-Fi and a live
	    // connection.
	    if (info != null && cManager.getBackgroundDataSetting()) {
	        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
	        	result = info.isConnected();
	        }
	    }
		return result;

	}
	
	private void postVideoStats(String videoUrl) {
		try {				
			PostStats ps = new PostStats(null, null, null, null, null, PostStats.TARGET_VIDEO, null, videoUrl, null);
			ps.start();
			
			// Stats go out on each playVideo call, so a retry posts for both URLs; errors go to
			// the tracker and never stop playback.
			GAStatsCreator.postVideo(this, getIntent().getExtras().getString("title"));
		} catch (Exception e) {
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}
}
