/*
 * Shows one category's news from the content provider, with a header button for newer items and a
 * footer button for older pages. Every load goes through RefreshData.requestRefresh with
 * refreshHandler as the callback, which either shows a count of newer items, re-queries the
 * cursor, or reports a failure. Thumbnails come from the shared ThumbnailImageDownloader: bindView
 * queues the missing ones and tags the ImageView with the image address, and imgHandler later
 * finds the view by that tag once the bitmap is cached. A row of tag buttons narrows the list, and
 * choosing one starts loading over for the new filter.
 */
package ua.com.tv24.news.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.TrackedListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.db.provider.NewsItemProvider;
import ua.com.tv24.news.util.AlertUtil;
import ua.com.tv24.news.util.ImageWithType;
import ua.com.tv24.news.util.NewsApplication;
import ua.com.tv24.news.util.RefreshData;
import ua.com.tv24.news.util.RefreshData.RefreshDirection;
import ua.com.tv24.news.util.ThumbnailImageDownloader;

/**
 * News of one category, the content of a MainActivity tab. The "categoryId" extra names the
 * category; rows are read from the news item provider, newest first.
 */
public class NewsListActivity extends TrackedListActivity {

	/**
	 * Fetched again in onResume before imgHandler is registered with it, and unregistered in
	 * onPause.
	 */
	private ThumbnailImageDownloader tid;
	private Integer categoryId;
	/**
	 * The tag the list is filtered by, null for all news of the category.
	 */
	private String tag = null;
	private View header;
	private View footer;
	/**
	 * Midnight of the day the activity was created; bindView compares each row's pubTime with it.
	 * It is not recomputed, so a screen left open past midnight still treats the previous day as
	 * today.
	 */
	private Date today;
	private DateFormat timeDf = new SimpleDateFormat("HH:mm");
	private DateFormat dateDf = new SimpleDateFormat("dd.MM.yy");
	private NewsAdapter adapter;

	/**
	 * Receives the results of requestRefresh on the main thread; every reply first hides both
	 * progress bars.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showProgress(false);
			Bundle data = msg.getData();
			// A count reply also comes with what 0; only its "count" key tells it from a failure.
			if (data.containsKey("count")) {
				showNewerCount(data.getInt("count"));
			} else if (msg.what == RefreshData.REFRESH_OK) {
				// Success: re-query the local rows and, when the server reported changed
				// categories and this list sits inside MainActivity, have the parent rebuild its
				// tabs.
				refreshList();
				Activity parent = getParent();
				if (data.getBoolean("categoriesIsModified", false) && parent instanceof MainActivity) {
					((MainActivity) parent).rebuildTabs();
				}
			} else if (!NewsApplication.connectionErrorMessageWasShownOnce) {
				// The flag is static, so across all category tabs only the first failure shows the
				// alert until the flag is cleared again.
				NewsApplication.connectionErrorMessageWasShownOnce = true;
				AlertUtil.createNoConnectionAlert(NewsListActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		}
	};

	/**
	 * Puts a downloaded thumbnail into the row that still waits for it.
	 */
	private Handler imgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String key = msg.getData().getString("key");
			// bindView tagged the waiting ImageView with this key; a row reused for another item
			// carries a different tag, so the bitmap never lands in the wrong row.
			ImageView im = (ImageView) getListView().findViewWithTag(key);
			Bitmap bm = tid.getCache().get(key);
			if (im != null && bm != null) {
				im.setImageBitmap(bm);
				// Clearing the tag stops a later message for the same key from finding this view
				// again.
				im.setTag(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar c = Calendar.getInstance();
		// Only hour, minute and second are cleared, so today keeps the current milliseconds; this
		// shifts the cutoff by under a second.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		today = c.getTime();
		setContentView(R.layout.news_list);
		tid = ThumbnailImageDownloader.getInstance();
		// The extra arrives as a string; Integer.valueOf throws if it is missing or not a number.
		categoryId = Integer.valueOf(getIntent().getStringExtra("categoryId"));
		ListView lv = getListView();
		LayoutInflater inflater = getLayoutInflater();
		// Inflated against the list for layout parameters but not attached; addHeaderView and
		// addFooterView attach them as non-selectable rows.
		header = inflater.inflate(R.layout.load_more_header, lv, false);
		footer = inflater.inflate(R.layout.load_more_footer, lv, false);
		// The up button stays hidden until a count reply reports newer news.
		header.findViewById(R.id.loadMoreUpButton).setVisibility(View.GONE);
		lv.addHeaderView(header, null, false);
		lv.addFooterView(footer, null, false);
		// tag is still null here, so the first cursor holds all news of the category.
		adapter = new NewsAdapter(this, queryNews());
		setListAdapter(adapter);
		buildTags();
		updateFooter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handing imgHandler to the downloader makes thumbnails finished while this screen is
		// visible reach its rows.
		tid = ThumbnailImageDownloader.getInstance();
		tid.setCurrentScreenHandler(imgHandler);
		// The first visit of a category loads the news newer than the newest row shown, so the rows
		// shown keep their ids; later visits only ask how many newer news there are.
		if (!RefreshData.getCategoriesLoaded().contains(categoryId.toString())) {
			request(RefreshDirection.UP, edgePubTime(true), false, false);
		} else {
			request(RefreshDirection.UP, edgePubTime(true), true, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A paused screen stops receiving image messages; another tab's onResume registers its own
		// handler.
		tid.setCurrentScreenHandler(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItemAtPosition accounts for the header row, and id is the row's _id, so the item URI
		// is built from the database id and not the list position.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		// A photo news opens the gallery action; any other value opens the plain news action.
		boolean photoNews = c.getInt(c.getColumnIndex(NewsItemMetadata.IS_PHOTO_NEWS)) == 1;
		Intent intent = new Intent(photoNews ? "com.tv24.news.action.NewsGalleryInfo" : "com.tv24.news.action.NewsInfo",
				ContentUris.withAppendedId(NewsItemMetadata.CONTENT_URI, id));
		startActivity(intent);
	}

	public void settingsClick(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void showOnlineClick(View v) {
		Intent intent = new Intent(this, OnlineVideoActivity.class);
		intent.putExtra("title", getString(R.string.app_name));
		startActivity(intent);
	}

	/**
	 * Loads the newer news that the header announces.
	 */
	public void loadMoreUpClick(View v) {
		request(RefreshDirection.UP, edgePubTime(true), false, false);
	}

	/**
	 * Loads the next page of older news.
	 */
	public void loadMoreClick(View v) {
		request(RefreshDirection.DOWN, edgePubTime(false), false, false);
	}

	private void request(RefreshDirection direction, Long from, boolean countRefresh, boolean cleanup) {
		// The page size is stored as a string preference, 15 when unset, and passed on as is.
		String loadCount = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("loadCount", "15");
		if (RefreshData.getInstance().requestRefresh(refreshHandler, this, categoryId, direction, language(), loadCount,
				from, tag, false, countRefresh, cleanup)) {
			// Progress shows only when requestRefresh accepted the request, so a rejected request
			// leaves no spinner without a reply to hide it.
			showProgress(true);
		}
	}

	private void showProgress(boolean show) {
		header.findViewById(R.id.pb).setVisibility(show ? View.VISIBLE : View.GONE);
		footer.findViewById(R.id.pb).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the header button for count newer news, with the Ukrainian plural form of the count.
	 */
	private void showNewerCount(int count) {
		Button up = (Button) header.findViewById(R.id.loadMoreUpButton);
		if (count > 0) {
			int form = R.string.loadNMoreNews;
			// Ukrainian plural: 1, 21 and 101 take the singular form, but 11 does not (11 % 100 ==
			// 11).
			if (count % 10 == 1 && count % 100 != 11) {
				form = R.string.loadNMoreNews1;
			} else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) {
				form = R.string.loadNMoreNews24;
			}
			up.setText(getString(form, count));
			up.setVisibility(View.VISIBLE);
		} else {
			up.setVisibility(View.GONE);
		}
	}

	private void refreshList() {
		// After any successful load the newer news are in the list, so the count button no longer
		// applies.
		header.findViewById(R.id.loadMoreUpButton).setVisibility(View.GONE);
		// changeCursor closes the previous cursor.
		adapter.changeCursor(queryNews());
		updateFooter();
	}

	/**
	 * Hides the footer once the older news of this list are loaded to the end, and says so.
	 */
	private void updateFooter() {
		Button more = (Button) footer.findViewById(R.id.loadMoreButton);
		if (RefreshData.getInstance().checkIfLoadedToTheEnd(categoryId, RefreshDirection.DOWN, language(), tag)) {
			// The toast appears only when the button was still visible, so the message shows once
			// when the end is reached and not on every later refresh.
			if (more.getVisibility() == View.VISIBLE) {
				Toast.makeText(this, tag == null ? getString(R.string.newsLoadedToTheEndCategory)
						: getString(R.string.newsLoadedToTheEndCategoryAndTag), Toast.LENGTH_LONG).show();
			}
			more.setVisibility(View.GONE);
		} else {
			more.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The "language" preference as the server takes it: the stored "ua" is sent as "uk".
	 */
	private String language() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String language = prefs.getString("language", "ua");
		if (language == null || language.equals("ua")) {
			language = "uk";
		}
		return language;
	}

	private Cursor queryNews() {
		if (tag == null) {
			return getContentResolver().query(NewsItemMetadata.CONTENT_URI, NewsItemProvider.LIST_PROJECTION,
					"categoryId=?", new String[] { categoryId.toString() }, "pubTime desc");
		}
		// Tags are stored wrapped in commas, so "%,sport,%" matches ",news,sport," but not
		// ",sports,".
		return getContentResolver().query(NewsItemMetadata.CONTENT_URI, NewsItemProvider.LIST_PROJECTION,
				"categoryId=? and tags like ?", new String[] { categoryId.toString(), "%," + tag + ",%" }, "pubTime desc");
	}

	/**
	 * The pubTime of the newest (or oldest) row shown, null when the list is empty.
	 */
	private Long edgePubTime(boolean newest) {
		Cursor c = adapter.getCursor();
		// With the "pubTime desc" order, the first row is the newest and the last the oldest. An
		// empty cursor yields null, which request passes on as the from value.
		if (c == null || !(newest ? c.moveToFirst() : c.moveToLast())) {
			return null;
		}
		return c.getLong(c.getColumnIndex(NewsItemMetadata.PUB_TIME));
	}

	/**
	 * One button for all news, then one per tag of the category row (stored as ",a,b,").
	 */
	private void buildTags() {
		LinearLayout tagsLayout = (LinearLayout) findViewById(R.id.tagsLayout);
		String tags = null;
		// The category row whose cmsId equals this list's category supplies the tags string.
		Cursor c = getContentResolver().query(CategoryMetadata.CONTENT_URI, null, "cmsId=?",
				new String[] { categoryId.toString() }, null);
		if (c.moveToFirst()) {
			tags = c.getString(c.getColumnIndex(CategoryMetadata.TAGS));
		}
		c.close();
		addTagButton(tagsLayout, null, getString(R.string.allTags));
		if (tags != null) {
			// Splitting ",a,b," gives an empty first piece, which the length check drops.
			for (String t : tags.split(",")) {
				if (t.trim().length() > 0) {
					addTagButton(tagsLayout, t.trim(), t.trim());
				}
			}
		}
		// The strip shows only when at least one real tag follows the "all" button.
		findViewById(R.id.horScroll).setVisibility(tagsLayout.getChildCount() > 1 ? View.VISIBLE : View.GONE);
	}

	private void addTagButton(final LinearLayout tagsLayout, final String buttonTag, String text) {
		Button b = new Button(this);
		b.setText(text);
		b.setBackgroundResource(R.drawable.tag_button);
		b.setTextColor(getResources().getColor(R.color.tag_button_text));
		// Only the "all" button starts selected, matching the initial null tag.
		b.setSelected(buttonTag == null);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < tagsLayout.getChildCount(); i++) {
					tagsLayout.getChildAt(i).setSelected(tagsLayout.getChildAt(i) == v);
				}
				tag = buttonTag;
				// The list starts anew: its stored rows are replaced by the newest page, and the
				// end-of-list marks are forgotten, so older news can be paged in again.
				request(RefreshDirection.NO, null, false, true);
				// Re-querying at once shows the locally stored rows for the new filter while the
				// request runs; refreshHandler refreshes again on success.
				refreshList();
			}
		});
		tagsLayout.addView(b);
	}

	private final class NewsAdapter extends ResourceCursorAdapter {

		NewsAdapter(Context context, Cursor c) {
			// Flags 0: the cursor is not re-queried automatically, and new rows appear only
			// through refreshList.
			super(context, R.layout.news_list_item_new, c, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			((TextView) view.findViewById(R.id.newsItemHeader)).setText(c.getString(c.getColumnIndex(NewsItemMetadata.NAME)));
			Date pubDate = new Date(c.getLong(c.getColumnIndex(NewsItemMetadata.PUB_TIME)));
			((TextView) view.findViewById(R.id.newsItemDate)).setText(today.before(pubDate)
					? timeDf.format(pubDate) + getString(R.string.today) : dateDf.format(pubDate));
			showFlag(view, R.id.newsItemVideoImage, c, NewsItemMetadata.HAVE_VIDEO);
			showFlag(view, R.id.newsItemPhotoImage, c, NewsItemMetadata.IS_PHOTO_NEWS);
			showFlag(view, R.id.smallCommentIcon, c, NewsItemMetadata.HAVE_COMMENTS);
			ImageView image = (ImageView) view.findViewById(R.id.newsItemImage);
			String img = c.getString(c.getColumnIndex(NewsItemMetadata.IMG));
			// A cached bitmap is shown at once and the tag cleared; otherwise the placeholder
			// stays and the tag holds the address imgHandler will look for.
			Bitmap bm = img != null ? tid.getCache().get(img) : null;
			if (bm != null) {
				image.setImageBitmap(bm);
				image.setTag(null);
			} else {
				image.setImageResource(R.drawable.no_photo_small);
				image.setTag(img);
				// A null or empty address is never queued, so such rows keep the placeholder.
				if (img != null && img.length() > 0) {
					tid.putImageToDownloadQueue(new ImageWithType(img, 0));
				}
			}
		}

		private void showFlag(View row, int viewId, Cursor c, String column) {
			// A flag column shows its icon only for value 1; any other value hides it.
			row.findViewById(viewId).setVisibility(c.getInt(c.getColumnIndex(column)) == 1 ? View.VISIBLE : View.GONE);
		}
	}
}
