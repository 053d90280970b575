/*
 * Plays a live stream whose host comes from a load-balancer lookup. onCreate wires the VideoView
 * to a MediaController and calls callBalancer, which shows a progress dialog and fetches the
 * balancer response on a background thread. That thread posts a Bundle to balancerHandler with
 * "isOk" set to true and a "server" host. It sets "isOk" to false on a non-200 status, a response
 * without the redirect marker, or any exception. The handler, running on the main thread, either
 * starts playVideo or dismisses the dialog and shows an error toast. playVideo builds an RTSP URL
 * from the host and the quality setting and, on a first failure, retries once with the 360p
 * stream.
 */
package ua.com.tv24.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpStatus;

import ua.com.tv24.news.R;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.ga.GAStatsCreator;

public class OnlineVideoActivity extends TrackedActivity {
	
	private VideoView video;
	private MediaController ctlr;
	private ProgressDialog dialog;
	private boolean playbackStarted = false;
	
	/**
	 * Created as a field, so it binds to the main thread's looper during construction and
	 * handleMessage can touch views and the dialog.
	 */
	private Handler balancerHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A false flag and a missing Bundle end the same way: the dialog closes and a
			// connection-error toast appears.
			if (bundle != null) {
				boolean isOk = bundle.getBoolean("isOk", false);
				if (isOk) {
					String server = bundle.getString("server");
					// Each successful lookup starts with a first try, so the quality setting and
					// network type decide the stream.
					playVideo(server, false);
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}
					Toast.makeText(OnlineVideoActivity.this, OnlineVideoActivity.this.getString(R.string.cannotConnectVideo), Toast.LENGTH_LONG).show();
				}
			} else {
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(OnlineVideoActivity.this, OnlineVideoActivity.this.getString(R.string.cannotConnectVideo), Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.video_player);

		video = (VideoView) findViewById(R.id.video);
		ctlr = new MediaController(this);
		ctlr.setMediaPlayer(video);
		video.setMediaController(ctlr);
		
		callBalancer();
	}
	
	private void callBalancer() {
		// The dialog stays up across the lookup and the first playback attempt. It closes on
		// prepare, on lookup failure, or on a second playback error.
		dialog = ProgressDialog.show(OnlineVideoActivity.this, "", 
                getString(R.string.loadingWait), true);
        new Thread() {

			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL("http://stream.broadcaster.example/loadbalancer");
					connection = (HttpURLConnection)url.openConnection();
					// Connect and read each wait at most 3000 ms; a timeout throws and is reported
					// as isOk false by the catch below.
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					if (connection.getResponseCode() != HttpStatus.SC_OK) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("isOk", false);
						Message message = new Message();
						message.setData(bundle);
						balancerHandler.sendMessage(message);
					} else {
					
						// Reads the whole body as UTF-8 in chunks of 65536 chars until read
						// returns -1; a zero-length read is skipped and the loop goes on.
						char[] buffer = new char[0x10000];
						StringBuilder out = new StringBuilder();
						Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
						int read;
						do {
							read = in.read(buffer, 0, buffer.length);
							if (read>0) {
							out.append(buffer, 0, read);
							}
						} while (read>=0);
						
						String response = out.toString();
						if (response.contains("redirect=")) {
							// Every occurrence of the marker is removed and the rest is used as
							// the host, so a body "redirect=s1" yields server "s1".
							String server = response.replace("redirect=", "");
							
							Bundle bundle = new Bundle();
							bundle.putBoolean("isOk", true);
							bundle.putString("server", server);
							Message message = new Message();
							message.setData(bundle);
							balancerHandler.sendMessage(message);
						} else {
							Bundle bundle = new Bundle();
							bundle.putBoolean("isOk", false);
							Message message = new Message();
							message.setData(bundle);
							balancerHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isOk", false);
					Message message = new Message();
					message.setData(bundle);
					balancerHandler.sendMessage(message);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
        }.start();        
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
		if(!ctlr.isShowing()) {
			ctlr.show();
		}
        // Resumes without seeking, since nothing saves a position for this stream.
        if (playbackStarted) {
			video.start();
		}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (playbackStarted) {
			video.pause();
		}
    }
	
	/**
	 * Called from the handler with isSecondTry false and from the error listener with true; the
	 * view and controller come from onCreate.
	 */
	private void playVideo(final String server, final boolean isSecondTry) {		
		String urlString = prepareVideoUrlString(server, isSecondTry);
		Uri uri = Uri.parse(urlString);
		
		video.requestFocus();
		video.setVideoURI(uri);
		playbackStarted = true;
		video.start();
		video.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Keeps onPause and onResume from driving the failed player; the retry sets it
				// again.
				playbackStarted = false;
				
				if (!isSecondTry) {
					playVideo(server, true);
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}
					Toast.makeText(OnlineVideoActivity.this, OnlineVideoActivity.this.getString(R.string.cannotPlay), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		video.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Closing the dialog here means it hides once either attempt is ready to play.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (isSecondTry) {
					// Only the second try shows this notice, and the preferences are left
					// unchanged.
					Toast.makeText(OnlineVideoActivity.this, OnlineVideoActivity.this.getString(R.string.videoPlayingOnlyInLowQuality), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		/**
		 * Posting video stats
		 * */
		postVideoStats(urlString);
	}
	
	private String prepareVideoUrlString(final String server, final boolean isSecondTry) {
		String urlString = null;
		if (isSecondTry) {
			// The host replaces the {0} placeholder in a fixed path, and the second try always
			// asks for the 360p stream.
			urlString = "rtsp://{0}/news24/news24_360p.stream".replace("{0}", server);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String videoQuality = prefs.getString("videoQuality", "auto");
			// A missing or "auto" setting picks the source stream on Wi-Fi and 360p otherwise;
			// "high" always picks source, and any other value picks 360p.
			if (videoQuality == null || videoQuality.equals("auto")) {
				videoQuality = "auto";
			}
			if (videoQuality.equals("auto")) {
				if (isWifiConnection()) {
					urlString = "rtsp://{0}/news24/news24_source.stream".replace("{0}", server);
				} else {
					urlString = "rtsp://{0}/news24/news24_360p.stream".replace("{0}", server);
				}
			} else {
				if (videoQuality.equals("high")) {
					urlString = "rtsp://{0}/news24/news24_source.stream".replace("{0}", server);
				} else {
					urlString = "rtsp://{0}/news24/news24_360p.stream".replace("{0}", server);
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
			
			// Stats go out for each URL tried, so a fallback posts twice; errors go to the tracker
			// and don't stop playback.
			GAStatsCreator.postVideo(this, getIntent().getExtras().getString("title"));
		}  catch (Exception e) {
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}
	}
	
}
