package ua.com.tv24.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this host (run with mvn -B test -Dtest=Launcher): starts the stand-in server,
 * the manifest's launcher activity, then each activity it starts, as Android would, and prints each
 * screen it reaches, until the news list of the first tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Host.server();
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = Host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		while (!(activity instanceof TabActivity)) {
			print(activity);
			final Activity current = activity;
			Host.idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 20000);
			activity = Host.launch(shadowOf(current).getNextStartedActivity());
		}
		final TabActivity main = (TabActivity) activity;
		Host.idleUntil(() -> main.getTabHost().getTabWidget().getTabCount() > 0
				&& Host.rows(main.getLocalActivityManager().getCurrentActivity()).size() > 0, 60000);
		print(main);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + Host.texts(activity.getWindow().getDecorView()));
		Activity shown = activity instanceof TabActivity ? ((TabActivity) activity).getLocalActivityManager().getCurrentActivity() : activity;
		if (shown != activity) {
			System.out.println("== " + shown.getClass().getSimpleName() + ": " + Host.texts(shown.getWindow().getDecorView()));
		}
		for (String row : Host.rows(shown)) {
			System.out.println("   - " + row);
		}
	}
}
