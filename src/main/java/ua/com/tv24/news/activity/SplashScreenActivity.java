package ua.com.tv24.news.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.util.NewsApplication;
import ua.com.tv24.news.util.PostStats;
import ua.com.tv24.news.util.ga.GAStatsCreator;

/**
 * Activity, which showed in time of application initialization
 * There are two possible usecase
 *
 *  * Real splash screen where one can see splash screen only for several sec
 *  * Branding Splash screen which shows a stored brand image
 *
 *  In fact is uses thread which only waits on specified time
 *
 */
public class SplashScreenActivity extends TrackedActivity {

	/**
	 * Once this is false, the wait loop stops at its next check and moves on to MainActivity.
	 */
	protected boolean active = true;
	/**
	 * Waited in 100 ms steps, so 2000 gives 20 steps.
	 */
	protected int splashTime = 2000; // time to display the splash screen in ms

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// reset error message flags
		NewsApplication.connectionErrorMessageWasShownOnce = false;
		
		// try to retreive current branding image
		Bitmap brandBitmap = null;

		// The brand image is stored as a blob in the DATA column of the row whose key is "SPLASH".
		Cursor cursor = getContentResolver().query(BrandMetadata.CONTENT_URI, null,	"key=?",
				new String[] { "SPLASH" }, null);
		if (cursor.moveToFirst()) {
			int iData = cursor.getColumnIndex("DATA");
			byte[] bytes = cursor.getBlob(iData);
			if (bytes != null) {
				try {
					// If the bytes cannot be decoded, this returns null and the plain splash
					// layout is used.
					brandBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (Exception e) {
					Log.e("SplashScreenActivity", e.getMessage(), e);
				}
			}
		}
		cursor.close();

		// branding or pure spash screen
		if (brandBitmap == null) {
			setContentView(R.layout.splashscreen);
			postAppRunStats(false);
		} else {
			setContentView(R.layout.branding_splashscreen);
			ImageView splashView = (ImageView) findViewById(R.id.spash_img);
			splashView.setImageBitmap(brandBitmap);
			postAppRunStats(true);
		}

		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					while (active && (waited < splashTime)) {
						sleep(100);
						if (active) {
							// The counter only advances while active, so clearing the flag ends
							// the wait without counting the last step.
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// Runs after a normal timeout and after an interrupt, so the app goes on to
					// MainActivity, flagged with fromSplash, unless the user left with Back or the
					// splash was destroyed (a recreated one runs its own wait).
					if (!isFinishing() && !isDestroyed()) {
						SplashScreenActivity.this.finish();
						Intent i = new Intent();
						i.setClass(SplashScreenActivity.this, MainActivity.class);
						i.putExtra("fromSplash", true);
						startActivity(i);
					}
				}
			}
		};

		splashThread.start();
	}

	/**
	 * This is called only for changes the activity declares it handles. Otherwise the system
	 * recreates it and onCreate runs again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// nothing to do on rotate
	}

	/**
	 * Post app run statistics
	 *
	 * @param brand Was Branding Spash screen shown
	 */
	private void postAppRunStats(Boolean brand) {
		try {
			String osVersion = String.valueOf(Build.VERSION.SDK_INT);
			String appVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth(); // deprecated
			int height = display.getHeight(); // deprecated
			// Gives a width×height string in pixels, for example "480×800".
			String resolution = width + "\u00d7" + height;
			String deviceDesc = String.valueOf(Build.MODEL);

			PostStats ps = new PostStats(osVersion, null, appVersion, resolution, deviceDesc, null, null, null, null, false);
			ps.start();

			GAStatsCreator.postSplashScreen(SplashScreenActivity.this, brand);
		} catch (Exception e) {
			// Statistics errors are only tracked, and the splash still proceeds.
			EasyTracker.getTracker().trackException(e.getMessage(), e, false);
		}

	}

}
