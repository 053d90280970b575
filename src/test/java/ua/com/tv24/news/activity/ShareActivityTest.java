/*
 * Drives the share screen for news item 101 under Robolectric. The preview follows the typed
 * comment and shows that comment in bold. A Facebook share posts a toast and shows its own mark.
 * After switching to mail, sharing starts a chooser around a send intent. A second mail share of
 * the same item only toasts and starts nothing.
 */
package ua.com.tv24.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ua.com.tv24.news.Host;
import ua.com.tv24.news.R;
import ua.com.tv24.news.util.gigya.GSAPIHolder;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	private static final String LINK = "http://newsportal.example/home/showSingleNews.do?objectId=101";

	@Test
	public void previewsAndSharesByFacebookThenMailOnce() throws Exception {
		// Loading the feed first puts item 101 into the provider, and the assertions expect that
		// item's title and link. The Gigya holder is set up before launch so the default Facebook
		// share has an API to call.
		Host.initialLoad("uk", "5");
		GSAPIHolder.initGsapi(RuntimeEnvironment.getApplication());
		Activity a = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setData(Host.item(101)));
		TextView preview = (TextView) a.findViewById(R.id.shareCommentPreview);
		// With the comment field still empty, the preview uses a fixed prompt line in front of the
		// link.
		assertEquals("Раджу прочитати:\n" + LINK, preview.getText().toString());

		((EditText) a.findViewById(R.id.shareComment)).setText("Варто знати");
		assertEquals("Варто знати\n" + LINK, preview.getText().toString());
		// Only the comment part is bold. There is one span from 0 to the comment's length, which
		// is 11 for "Варто знати", so the newline and link stay plain.
		StyleSpan[] bold = ((Spanned) preview.getText()).getSpans(0, preview.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(0, ((Spanned) preview.getText()).getSpanStart(bold[0]));
		assertEquals("Варто знати".length(), ((Spanned) preview.getText()).getSpanEnd(bold[0]));

		// The same share button, found through Host.find as a Button, is clicked for both targets.
		View share = Host.find(a.getWindow().getDecorView(), Button.class);
		share.performClick();
		// The Facebook share completes asynchronously, so the test waits up to 30 seconds for a
		// toast instead of checking at once.
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
		assertEquals(a.getString(R.string.shareDone) + " facebook", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.shareFbCb).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.shareMCb).getVisibility());

		a.findViewById(R.id.shareM).performClick();
		assertEquals(a.getString(R.string.shareM), ((TextView) a.findViewById(R.id.shareHeader)).getText().toString());
		// Mail sharing goes through a chooser wrapping ACTION_SEND. The subject is the item title
		// and the text is the same comment-plus-link the preview shows.
		share.performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Уряд ухвалив бюджетну резолюцію", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Варто знати\n" + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(View.VISIBLE, a.findViewById(R.id.shareMCb).getVisibility());
		// A repeat mail share of an item already sent only toasts alreadyShared, and no further
		// activity start is recorded.
		share.performClick();
		assertEquals(a.getString(R.string.alreadyShared), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
