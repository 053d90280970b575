package ua.com.tv24.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.NewsServer;

/**
 * The app's start on this host (run with mvn -B test -Dtest=Launcher): starts the stand-in server,
 * the manifest's launcher activity, then each activity it starts, as Android would, and prints each
 * screen it reaches, until the news list of the first tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		NewsServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		while (!(activity instanceof TabActivity)) {
			print(activity);
			final Activity current = activity;
			idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null, 20000);
			activity = launch(shadowOf(current).getNextStartedActivity());
		}
		final TabActivity main = (TabActivity) activity;
		idleUntil(() -> main.getTabHost().getTabWidget().getTabCount() > 0
				&& rows(main.getLocalActivityManager().getCurrentActivity()).size() > 0, 60000);
		print(main);
	}

	/** Starts the activity an intent resolves to, through its whole start. */
	public static Activity launch(Intent intent) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, failing after timeoutMillis. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** The texts of each row of the first list shown in an activity. */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<>();
		AbsListView list = activity == null ? null : find(activity.getWindow().getDecorView(), AbsListView.class);
		if (list != null && list.getAdapter() != null) {
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				String text = texts(adapter.getView(i, null, list));
				if (text.length() > 0) {
					rows.add(text);
				}
			}
		}
		return rows;
	}

	/** The visible texts of a view tree, lists left out, joined by " | ". */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE || view instanceof AbsListView) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
		Activity shown = activity instanceof TabActivity ? ((TabActivity) activity).getLocalActivityManager().getCurrentActivity() : activity;
		if (shown != activity) {
			System.out.println("== " + shown.getClass().getSimpleName() + ": " + texts(shown.getWindow().getDecorView()));
		}
		for (String row : rows(shown)) {
			System.out.println("   - " + row);
		}
	}
}
