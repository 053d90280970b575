/*
 * Exercises the text news screen: its header, date line and latest comment, the summary WebView
 * and image, and the buttons that start the comments, share and video screens. It also checks how
 * links tapped inside the summary are routed. Robolectric's WebView loads nothing, so the test
 * drives the page itself by calling onPageFinished on the WebViewClient the activity installed.
 * Links are checked for a news item fetched on demand, the stored gallery item 103, an id that
 * ends in a connection-error dialog, and an outside address.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;

@RunWith(RobolectricTestRunner.class)
public class NewsInfoWebActivityTest {

	@Before
	public void load() throws Exception {
		Host.initialLoad("uk", "5");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The summary page as the browser would bring it: empty.html first, then the news HTML. */
	private static WebViewClient summaryClient(Activity a) throws InterruptedException {
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.newsInfoSummaryWeb));
		// Polls for up to 30 s until the activity has both installed its client and issued a first
		// load; callers then drive the page through that client.
		Host.idleUntil(() -> web.getWebViewClient() != null && web.getLastLoadedUrl() != null, 30000);
		return web.getWebViewClient();
	}

	@Test
	public void showsTextItemAndStartsItsScreens() throws Exception {
		ContentValues quoted = new ContentValues();
		// The comment mixes a [quote] block and a <br>. The comment_text assertion below expects
		// the quote dropped and the <br> turned into a newline.
		quoted.put("lastComment", "[quote]Нарешті ухвалили.[/quote]Подивимось,<br>як виконають.");
		RuntimeEnvironment.getApplication().getContentResolver().update(NewsItemMetadata.CONTENT_URI, quoted,
				"webId=?", new String[] { "101" });
		Uri uri = Host.item(101);
		Activity a = Host.launch(new Intent("com.tv24.news.action.NewsInfo", uri));

		assertEquals("Уряд ухвалив бюджетну резолюцію", text(a, R.id.newsInfoHeader));
		Cursor c = a.getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		Date pub = new Date(c.getLong(c.getColumnIndex("pubTime")));
		c.close();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// The expected text follows a rule: anything published after local midnight shows as
		// "HH:mm сьогодні", anything earlier as "dd.MM.yy". For example, a time of 09:05 today
		// gives "09:05 сьогодні".
		assertEquals(pub.after(midnight.getTime()) ? new SimpleDateFormat("HH:mm").format(pub) + " сьогодні"
				: new SimpleDateFormat("dd.MM.yy").format(pub), text(a, R.id.newsInfoDate));
		assertEquals("Подивимось,\nяк виконають.", text(a, R.id.comment_text));

		WebView web = (WebView) a.findViewById(R.id.newsInfoSummaryWeb);
		WebViewClient client = summaryClient(a);
		// The first load is the local empty.html asset; the news HTML comes only after that page
		// reports finished.
		assertEquals("file:///android_asset/empty.html", shadowOf(web).getLastLoadedUrl());
		// Reporting the asset as finished makes the client load the news HTML under the site's
		// base URL.
		client.onPageFinished(web, "file:///android_asset/empty.html");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("http://newschannel.example/", page.baseUrl);
		assertTrue(page.data, page.data.startsWith("<html>") && page.data.contains(
				"<p>Кабінет міністрів схвалив основні напрями бюджету на наступний рік.</p>"));
		// A finish event for the news page itself must not reload it: the last loadDataWithBaseURL
		// call is still the same object.
		client.onPageFinished(web, "http://newschannel.example/");
		assertSame(page, shadowOf(web).getLastLoadDataWithBaseURL());

		ImageView image = (ImageView) a.findViewById(R.id.newsInfoImage);
		// Waits until the news image has been downloaded and set as a bitmap.
		Host.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable, 30000);

		// The all-comments and comment buttons both pass the item URI; the add extra is false for
		// the list and true for the comment button.
		a.findViewById(R.id.allComments).performClick();
		Intent comments = started(a);
		assertEquals("com.tv24.news.action.ShowComments", comments.getAction());
		assertEquals(uri, comments.getData());
		assertFalse(comments.getBooleanExtra("add", true));
		a.findViewById(R.id.commentsIcoButton).performClick();
		Intent add = started(a);
		assertEquals(uri, add.getData());
		assertTrue(add.getBooleanExtra("add", false));
		a.findViewById(R.id.shareIcoButton).performClick();
		Intent share = started(a);
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(uri, share.getData());
		// Item 101 has no video, so its video button is hidden. Item 102 below has video, so its
		// button shows and starts playback with newsId and a category-plus-name title.
		assertEquals(View.GONE, a.findViewById(R.id.videoIcoButton).getVisibility());

		Activity video = Host.launch(new Intent("com.tv24.news.action.NewsInfo", Host.item(102)));
		View videoButton = video.findViewById(R.id.videoIcoButton);
		assertEquals(View.VISIBLE, videoButton.getVisibility());
		videoButton.performClick();
		Intent play = started(video);
		assertEquals("com.tv24.news.action.ShowVideo", play.getAction());
		assertEquals("102", play.getStringExtra("newsId"));
		assertEquals("Політика - Прем'єр провів брифінг щодо реформ", play.getStringExtra("title"));
	}

	@Test
	public void linksOpenLinkedNewsLoadingItOnceOrTheBrowser() throws Exception {
		Activity a = Host.launch(new Intent("com.tv24.news.action.NewsInfo", Host.item(101)));
		WebView web = (WebView) a.findViewById(R.id.newsInfoSummaryWeb);
		WebViewClient client = summaryClient(a);

		String link = "http://newschannel.example/home/showSingleNews.do?objectId=190";
		// Both taps on the same single-news link are consumed, returning true. The test then waits
		// for a started NewsInfo intent for item 190.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		Intent[] linked = new Intent[1];
		// The linked item loads in the background, so the test polls for the started intent. It
		// stores the intent in a one-slot array because a lambda cannot assign a local variable.
		Host.idleUntil(() -> (linked[0] = started(a)) != null, 30000);
		assertEquals("com.tv24.news.action.NewsInfo", linked[0].getAction());
		assertEquals(Host.item(190), linked[0].getData());
		// extraNews marks a screen opened from a link, and that screen's back button then shows
		// backButtonTextEmpty.
		assertTrue(linked[0].getBooleanExtra("extraNews", false));
		Activity opened = Host.launch(linked[0]);
		assertEquals("Довідка: як ухвалюють бюджет", text(opened, R.id.newsInfoHeader));
		assertEquals(opened.getString(R.string.backButtonTextEmpty), text(opened, R.id.backButton));

		// Uppercase scheme and host and an explicit port 80 still match the single-news pattern;
		// item 103 opens the gallery screen instead of NewsInfo.
		assertTrue(client.shouldOverrideUrlLoading(web, "HTTP://NewsChannel.example:80/home/showSingleNews.do?objectId=103"));
		Intent photo = started(a);
		assertEquals("com.tv24.news.action.NewsGalleryInfo", photo.getAction());
		assertEquals(Host.item(103), photo.getData());

		// Id 999, with an extra lang parameter, ends in the noConnection dialog and starts no
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(web,
				"http://newschannel.example/home/showSingleNews.do?objectId=999&lang=uk"));
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
		assertEquals(a.getString(R.string.noConnection),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(started(a));

		// Any address outside the news pattern goes to the system as ACTION_VIEW with the same
		// URI.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/page?id=1"));
		Intent view = started(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.org/page?id=1"), view.getData());
	}
}
