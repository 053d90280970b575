/*
 * Tests the comments screen against the server's data for stored news items. Each test reuses the
 * screen opened for item 101. The tests cover three things: the order and quoting of the listed
 * comments, the news record staying unchanged when an older page loads, and the add-comment flow
 * through sign-in, text checks, an unknown uuid and a deleted user.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;
import ua.com.tv24.news.util.PostComment;
import ua.com.tv24.news.util.gigya.GSAPIHolder;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

	private ListActivity comments;

	@Before
	public void open() throws Exception {
		// Loads the feed first, so the news with webId 101 exists for Host.item.
		Host.initialLoad("uk", "5");
		GSAPIHolder.initGsapi(RuntimeEnvironment.getApplication());
		// Clears a sign-in flag left by an earlier test, so the add button is not blocked.
		GSAPIHolder.inProcess = false;
		Intent intent = new Intent("com.tv24.news.action.ShowComments", Host.item(101));
		comments = (ListActivity) Host.launch(intent.putExtra("add", false));
		// Waits until the server's comments have reached the list.
		Host.idleUntil(() -> texts().contains("Нарешті ухвалили."), 30000);
	}

	/**
	 * Builds a fresh row from the adapter rather than reading the one on screen.
	 */
	private View row(int i) {
		ListAdapter adapter = comments.getListAdapter();
		return adapter.getView(i, null, comments.getListView());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < comments.getListAdapter().getCount(); i++) {
			texts.add(text(row(i), R.id.comment_text));
		}
		return texts;
	}

	private int visibility(int id) {
		return comments.findViewById(id).getVisibility();
	}

	private void toast(int id) throws InterruptedException {
		String expected = comments.getString(id);
		// Polls for up to 30 s, since the toast may follow a server answer.
		Host.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 30000);
	}

	private void post(String text) {
		((EditText) comments.findViewById(R.id.edit_comment_text_new)).setText(text);
		comments.findViewById(R.id.comment_button_new).performClick();
	}

	@Test
	public void listsServerCommentsNewestFirstWithQuotes() {
		List<String> texts = texts();
		int thanks = texts.indexOf("Дякую за новину!"), reply = texts.indexOf("Подивимось, як виконають.");
		// The server sends newest first: the thanks, then the reply, then the comment it quotes.
		assertTrue(texts.toString(), thanks >= 0 && thanks < reply && reply < texts.indexOf("Нарешті ухвалили."));
		// Equal first and last index means the comment is listed only once.
		assertEquals(thanks, texts.lastIndexOf("Дякую за новину!"));
		View quoting = row(reply);
		assertEquals("Олена Коваль", text(quoting, R.id.quote_author));
		assertEquals("Нарешті ухвалили.", text(quoting, R.id.quote_text));
		assertEquals(View.VISIBLE, quoting.findViewById(R.id.quote_text).getVisibility());
		// A comment that quotes nothing hides its quote view.
		assertEquals(View.GONE, row(thanks).findViewById(R.id.quote_text).getVisibility());
	}

	@Test
	public void olderPageLeavesTheNewsRecord() throws Exception {
		// Sets a uuid the server knows, so PostComment can post without a sign-in.
		GSAPIHolder.setUuid("3b9f2c1e-0a57-4d6e-9a41-7c2d5e8f1a01"); // Олена Коваль in the server's data
		for (int i = 1; i <= 51; i++) {
			PostComment post = new PostComment(303, "Коментар " + i, null);
			post.start();
			// join makes each post finish before the next starts, so the 51 arrive in order.
			post.join();
		}
		CommentsActivity page = (CommentsActivity) Host.launch(
				new Intent("com.tv24.news.action.ShowComments", Host.item(303)).putExtra("add", false));
		// The first page stops at 50 of the 51, leaving one for the older page.
		Host.idleUntil(() -> page.getListAdapter().getCount() == 50, 30000);
		String before = record(303);
		page.loadMoreButtonClick(null);
		Host.idleUntil(() -> page.getListAdapter().getCount() == 51, 30000);
		// Loading an older page must leave the item's comment count and last comment unchanged.
		assertEquals(before, record(303));
	}

	private String record(int webId) {
		Cursor c = comments.getContentResolver().query(NewsItemMetadata.CONTENT_URI, null, "webId=?",
				new String[] { String.valueOf(webId) }, null);
		c.moveToFirst();
		// The two values are joined as "count|text", so one string compare covers both.
		String values = c.getString(c.getColumnIndex("commentsCount")) + "|" + c.getString(c.getColumnIndex("lastComment"));
		c.close();
		return values;
	}

	/** One method: the last step deletes the sign-in stand-in's user on the server for good. */
	@Test
	public void addsCommentAfterSignInAndRefusesBadTextAndDeletedUser() throws Exception {
		// With no uuid, tapping add has to sign in before the form opens.
		GSAPIHolder.setUuid(null);
		View add = comments.findViewById(R.id.add_comment_button_new);
		add.performClick();
		Host.idleUntil(() -> visibility(R.id.add_comment_layout_new) == View.VISIBLE, 30000);
		String uuid = GSAPIHolder.getUuid();
		// The sign-in has stored the uuid the server gave back.
		assertNotNull(uuid);

		post("   ");
		// Blank text is refused at once, with no server call, and the button stays usable.
		assertEquals(comments.getString(R.string.enterComment), ShadowToast.getTextOfLatestToast());
		assertTrue(comments.findViewById(R.id.comment_button_new).isEnabled());
		post("ти дурень");
		// The server refuses coarse text, and the form stays open with it.
		toast(R.string.coarseLang);
		assertEquals(View.VISIBLE, visibility(R.id.add_comment_layout_new));
		post("Чекаємо на виконання");
		toast(R.string.commentSent);
		assertEquals(View.GONE, visibility(R.id.add_comment_layout_new));
		assertEquals(View.VISIBLE, add.getVisibility());
		// The new comment tops the list and becomes the news record's last comment.
		assertEquals("Чекаємо на виконання", texts().get(0));
		Cursor c = comments.getContentResolver().query(NewsItemMetadata.CONTENT_URI, null, "webId=?",
				new String[] { "101" }, null);
		c.moveToFirst();
		assertEquals("Чекаємо на виконання", c.getString(c.getColumnIndex("lastComment")));
		c.close();

		GSAPIHolder.setUuid("no-such-uuid");
		add.performClick();
		Host.idleUntil(() -> visibility(R.id.add_comment_layout_new) == View.VISIBLE, 30000);
		// An unknown uuid is replaced by signing in again before the form opens.
		assertEquals(uuid, GSAPIHolder.getUuid());
		GSAPIHolder.setUuid("no-such-uuid");
		post("Ще один");
		// Posting with an unknown uuid leads to a fresh sign-in that restores the old uuid.
		Host.idleUntil(() -> uuid.equals(GSAPIHolder.getUuid()), 30000);
		// That post is not sent: the text stays in the field and the list top is unchanged.
		assertEquals("Ще один", ((EditText) comments.findViewById(R.id.edit_comment_text_new)).getText().toString());
		assertEquals("Чекаємо на виконання", texts().get(0));
		comments.findViewById(R.id.backButton).performClick();
		assertEquals(View.GONE, visibility(R.id.add_comment_layout_new));

		// Marks the signed-in user as deleted on the server, so this test cannot be repeated
		// against the same server data.
		Host.server().markUserDeleted("gsapi_vkontakte");
		GSAPIHolder.setUuid(null);
		add.performClick();
		toast(R.string.userDeleted);
		assertNull(GSAPIHolder.getUuid());
		// A deleted user gets a toast, no uuid and no form.
		assertEquals(View.GONE, visibility(R.id.add_comment_layout_new));
	}
}
