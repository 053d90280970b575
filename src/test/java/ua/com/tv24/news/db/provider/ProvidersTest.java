/*
 * Checks the app's three content providers (category, news item, brand) through the application's
 * ContentResolver. Each starts empty, reports dir and item MIME types under the
 * vnd.ua.com.tv24.news prefix, and rejects unknown paths. Inserts are refused while a required
 * column is missing.
 */
package ua.com.tv24.news.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void providersAnswerUnderTheirAuthorities() {
		Uri[] uris = { CategoryMetadata.CONTENT_URI, NewsItemMetadata.CONTENT_URI, BrandMetadata.CONTENT_URI };
		String[] types = { "category", "newsitem", "brand" };
		// For each provider the test checks four things. The table is empty on a fresh test
		// database, and the collection URI gives the dir type. A URI ending in /7 gives the item
		// type. A two-segment path such as x/y, which the provider does not match, throws
		// IllegalArgumentException.
		for (int i = 0; i < uris.length; i++) {
			Cursor c = resolver.query(uris[i], null, null, null, null);
			assertEquals(0, c.getCount());
			c.close();
			assertEquals("vnd.android.cursor.dir/vnd.ua.com.tv24.news." + types[i], resolver.getType(uris[i]));
			assertEquals("vnd.android.cursor.item/vnd.ua.com.tv24.news." + types[i],
					resolver.getType(Uri.withAppendedPath(uris[i], "7")));
			final Uri unknown = Uri.withAppendedPath(uris[i], "x/y");
			assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		}
	}

	@Test
	public void insertsRequireTheirColumns() {
		final ContentValues brand = new ContentValues();
		brand.put(BrandMetadata.URI, "http://newsportal.example/");
		// A brand row without KEY fails with SQLException. Once KEY is set, the first row gets id
		// 1, so the returned URI is CONTENT_URI/1.
		assertThrows(SQLException.class, () -> resolver.insert(BrandMetadata.CONTENT_URI, brand));
		brand.put(BrandMetadata.KEY, "HEADER");
		assertEquals(BrandMetadata.CONTENT_URI + "/1", resolver.insert(BrandMetadata.CONTENT_URI, brand).toString());

		final ContentValues news = new ContentValues();
		for (String column : new String[] { "cmsId", "webId", "name", "categoryId", "summary", "pubTime", "img", "time",
				"haveVideo", "haveComments", "isPhotoNews", "commentsCount", "lastComment", "commentUser", "commentTime",
				"commentTimeString", "bigImage", "imagesData", "tags", "isLoadedByTag", "fullVideoPath", "mobileVideoPath" }) {
			// Every other news column is explicitly null, so only the missing isLoadedFromNewsLink
			// value makes the first insert fail.
			news.putNull(column);
		}
		assertThrows(SQLException.class, () -> resolver.insert(NewsItemMetadata.CONTENT_URI, news));
		news.put(NewsItemMetadata.IS_LOADED_FROM_NEWS_LINK, 0);
		Uri item = resolver.insert(NewsItemMetadata.CONTENT_URI, news);
		// The returned URI names a single row: its type is the item type, and a query on it
		// returns exactly that row.
		assertEquals(NewsItemMetadata.CONTENT_ITEM_TYPE, resolver.getType(item));
		Cursor c = resolver.query(item, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
