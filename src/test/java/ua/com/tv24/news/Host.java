package ua.com.tv24.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.NewsServer;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.RefreshData;

/** What the launcher and the tests share: the stand-in server, the app's own loads, and screen reading. */
public final class Host {

	private Host() {
	}

	public static NewsServer server() {
		return NewsServer.start();
	}

	/**
	 * Runs the app's initial load (as MainActivity does on a new database) and waits for its answer.
	 */
	public static void initialLoad(String language, String count) throws InterruptedException {
		server();
		final Message[] reply = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = Message.obtain(msg);
			}
		};
		while (!RefreshData.getInstance().requestRefresh(handler, RuntimeEnvironment.getApplication(), null,
				RefreshData.RefreshDirection.NO, language, count, null, null, true, false, true)) {
			idleUntil(() -> true, 0);
			Thread.sleep(100);
		}
		idleUntil(() -> reply[0] != null, 30000);
		if (reply[0].what != RefreshData.REFRESH_OK) {
			throw new AssertionError("initial load failed");
		}
	}

	/** The content URI of the stored news item with that webId. */
	public static Uri item(int webId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NewsItemMetadata.CONTENT_URI,
				null, "webId=?", new String[] { String.valueOf(webId) }, null);
		try {
			if (!c.moveToFirst()) {
				throw new AssertionError("no news " + webId);
			}
			return Uri.withAppendedPath(NewsItemMetadata.CONTENT_URI, c.getString(c.getColumnIndex("_id")));
		} finally {
			c.close();
		}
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

	/** The first view of that type in a tree. */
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

}
