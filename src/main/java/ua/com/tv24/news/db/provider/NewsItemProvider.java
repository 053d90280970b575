/*
 * Serves the newsitem table as a ContentProvider, with the same layout as the category provider. A
 * static UriMatcher splits requests into the whole table and one row addressed by numeric _ID.
 * Each method switches on that result and throws IllegalArgumentException for anything else. query
 * filters requested columns through a fixed projection map, and insert demands all twenty-three
 * data columns before writing. update and delete combine the row id with any caller condition.
 * Each write that returns normally is followed by notifyChange, so cursors watching those URIs can
 * reload.
 */
package ua.com.tv24.news.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import ua.com.tv24.news.db.metadata.NewsItemMetadata;

public class NewsItemProvider extends BaseProvider {
    /**
     * Identity map covering all 24 columns, _ID included. A requested name outside it makes the
     * query builder throw, and a null projection expands to every entry, including long text
     * columns such as imagesData.
     */
    private static HashMap<String, String> newsItemsProjectionMap;

    private static final int INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR = 1;
    private static final int INCOMING_NEWSITEM_SINGLE_URI_INDICATOR = 2;
    /**
     * Built once in the static block; everything else, such as newsitem/12/extra or a different
     * authority, matches NO_MATCH and is treated as unknown.
     */
    private static final UriMatcher uriMatcher;

    static {
        newsItemsProjectionMap = new HashMap<String, String>();
        newsItemsProjectionMap.put(NewsItemMetadata._ID, NewsItemMetadata._ID);
        newsItemsProjectionMap.put(NewsItemMetadata.CMS_ID,
                NewsItemMetadata.CMS_ID);
        newsItemsProjectionMap.put(NewsItemMetadata.WEB_ID,
                NewsItemMetadata.WEB_ID);
        newsItemsProjectionMap.put(NewsItemMetadata.CATEGORY_ID,
                NewsItemMetadata.CATEGORY_ID);
        newsItemsProjectionMap.put(NewsItemMetadata.NAME,
                NewsItemMetadata.NAME);
        newsItemsProjectionMap.put(NewsItemMetadata.SUMMARY,
                NewsItemMetadata.SUMMARY);
        newsItemsProjectionMap.put(NewsItemMetadata.PUB_TIME,
                NewsItemMetadata.PUB_TIME);
        newsItemsProjectionMap.put(NewsItemMetadata.IMG, NewsItemMetadata.IMG);
        newsItemsProjectionMap
                .put(NewsItemMetadata.TIME, NewsItemMetadata.TIME);
        newsItemsProjectionMap.put(NewsItemMetadata.HAVE_VIDEO,
                NewsItemMetadata.HAVE_VIDEO);
        newsItemsProjectionMap.put(NewsItemMetadata.HAVE_COMMENTS,
                NewsItemMetadata.HAVE_COMMENTS);
        newsItemsProjectionMap.put(NewsItemMetadata.IS_PHOTO_NEWS,
                NewsItemMetadata.IS_PHOTO_NEWS);
        newsItemsProjectionMap.put(NewsItemMetadata.COMMENTS_COUNT,
                NewsItemMetadata.COMMENTS_COUNT);
        newsItemsProjectionMap.put(NewsItemMetadata.LAST_COMMENT,
                NewsItemMetadata.LAST_COMMENT);
        newsItemsProjectionMap.put(NewsItemMetadata.COMMENT_USER,
                NewsItemMetadata.COMMENT_USER);
        newsItemsProjectionMap.put(NewsItemMetadata.COMMENT_TIME,
                NewsItemMetadata.COMMENT_TIME);
        newsItemsProjectionMap.put(NewsItemMetadata.COMMENT_TIME_STRING,
                NewsItemMetadata.COMMENT_TIME_STRING);
        newsItemsProjectionMap.put(NewsItemMetadata.BIG_IMAGE,
                NewsItemMetadata.BIG_IMAGE);
        newsItemsProjectionMap.put(NewsItemMetadata.IMAGES_DATA,
                NewsItemMetadata.IMAGES_DATA);
        newsItemsProjectionMap.put(NewsItemMetadata.TAGS,
                NewsItemMetadata.TAGS);
        newsItemsProjectionMap.put(NewsItemMetadata.IS_LOADED_BY_TAG,
                NewsItemMetadata.IS_LOADED_BY_TAG);
        newsItemsProjectionMap.put(NewsItemMetadata.FULL_VIDEO_PATH,
                NewsItemMetadata.FULL_VIDEO_PATH);
        newsItemsProjectionMap.put(NewsItemMetadata.MOBILE_VIDEO_PATH,
                NewsItemMetadata.MOBILE_VIDEO_PATH);
        newsItemsProjectionMap.put(NewsItemMetadata.IS_LOADED_FROM_NEWS_LINK,
                NewsItemMetadata.IS_LOADED_FROM_NEWS_LINK);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(NewsItemMetadata.AUTHORITY,
                NewsItemMetadata.TABLE_NAME,
                INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR);
        // "#" matches digits only, so newsitem/42 gives code 2 while newsitem/latest gives no
        // match.
        uriMatcher.addURI(NewsItemMetadata.AUTHORITY,
                NewsItemMetadata.TABLE_NAME + "/#",
                INCOMING_NEWSITEM_SINGLE_URI_INDICATOR);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR:
                return NewsItemMetadata.CONTENT_TYPE;
            case INCOMING_NEWSITEM_SINGLE_URI_INDICATOR:
                return NewsItemMetadata.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Both accepted cases set the same table and projection map; the row case additionally
        // restricts the result to a single _ID.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR:
                qb.setTables(NewsItemMetadata.TABLE_NAME);
                qb.setProjectionMap(newsItemsProjectionMap);
                break;
            case INCOMING_NEWSITEM_SINGLE_URI_INDICATOR:
                qb.setTables(NewsItemMetadata.TABLE_NAME);
                qb.setProjectionMap(newsItemsProjectionMap);
                // For .../newsitem/42 the segments are ["newsitem", "42"], so this adds "_id=42".
                // The builder ANDs it with any caller selection, for example "categoryId=?".
                qb.appendWhere(NewsItemMetadata._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sortOrder becomes "_id ASC", so rows come back by ascending row id
        // unless the caller names another order such as "pubTime DESC".
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = NewsItemMetadata.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause is used; the result is the filtered rows in orderBy order.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, orderBy);

        // Force the query to execute
        c.getCount();

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * A nine-column subset for list rows: _id, webId, name, pubTime, img, the video, photo and
     * comment flags, and the time text. Every name is a key in the projection map, so it passes
     * the query builder. It leaves out heavier columns such as summary, imagesData and bigImage.
     */
    public static final String[] LIST_PROJECTION = new String[]{
            NewsItemMetadata._ID,
            NewsItemMetadata.WEB_ID,
            NewsItemMetadata.NAME,
            NewsItemMetadata.PUB_TIME,
            NewsItemMetadata.IMG,
            NewsItemMetadata.HAVE_VIDEO,
            NewsItemMetadata.IS_PHOTO_NEWS,
            NewsItemMetadata.HAVE_COMMENTS,
            NewsItemMetadata.TIME,
    };

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI is accepted; a row URI throws, because the database assigns the new
        // _ID.
        if (uriMatcher.match(uri) != INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Twenty-three checks follow, one per data column, so every insert must carry a complete
        // row, and only _ID may be left out. Only key presence is tested, so null values pass. The
        // first absent key decides the message, so values missing both img and tags fail on 'img'.
        if (!initialValues.containsKey(NewsItemMetadata.CMS_ID)) {
            throw new SQLException("Failed to insert row because 'cmsId' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.WEB_ID)) {
            throw new SQLException("Failed to insert row because 'webId' is needed " + uri);
        }

        if (!initialValues.containsKey(NewsItemMetadata.NAME)) {
            throw new SQLException("Failed to insert row because 'name' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.CATEGORY_ID)) {
            throw new SQLException("Failed to insert row because 'categoryId' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.SUMMARY)) {
            throw new SQLException("Failed to insert row because 'summary' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.PUB_TIME)) {
            throw new SQLException("Failed to insert row because 'pubTime' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.IMG)) {
            throw new SQLException("Failed to insert row because 'img' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.TIME)) {
            throw new SQLException("Failed to insert row because 'time' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.HAVE_VIDEO)) {
            throw new SQLException("Failed to insert row because 'haveVideo' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.HAVE_COMMENTS)) {
            throw new SQLException("Failed to insert row because 'haveComments' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.IS_PHOTO_NEWS)) {
            throw new SQLException("Failed to insert row because 'isPhotoNews' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.COMMENTS_COUNT)) {
            throw new SQLException("Failed to insert row because 'commentsCount' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.LAST_COMMENT)) {
            throw new SQLException("Failed to insert row because 'lastComment' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.COMMENT_USER)) {
            throw new SQLException("Failed to insert row because 'commentUser' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.COMMENT_TIME)) {
            throw new SQLException("Failed to insert row because 'commentTime' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.COMMENT_TIME_STRING)) {
            throw new SQLException("Failed to insert row because 'commentTimeString' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.BIG_IMAGE)) {
            throw new SQLException("Failed to insert row because 'bigImage' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.IMAGES_DATA)) {
            throw new SQLException("Failed to insert row because 'imagesData' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.TAGS)) {
            throw new SQLException("Failed to insert row because 'tags' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.IS_LOADED_BY_TAG)) {
            throw new SQLException("Failed to insert row because 'isLoadedByTag' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.FULL_VIDEO_PATH)) {
            throw new SQLException("Failed to insert row because 'fullVideoPath' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.MOBILE_VIDEO_PATH)) {
            throw new SQLException("Failed to insert row because 'mobileVideoPath' is needed " + uri);
        }
        if (!initialValues.containsKey(NewsItemMetadata.IS_LOADED_FROM_NEWS_LINK)) {
            throw new SQLException("Failed to insert row because 'isLoadedFromNewsLink' is needed " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // NAME as the null-column hack never comes into play, because the checks guarantee
        // non-empty values. The returned row id equals the new _ID, since _ID aliases the rowid,
        // and insert gives -1 if SQLite refuses the row.
        long rowId = db.insert(NewsItemMetadata.TABLE_NAME, NewsItemMetadata.NAME, initialValues);
        // For example, rowId 42 becomes .../newsitem/42, which is announced to observers and
        // returned to the caller.
        if (rowId > 0) {
            Uri newsItemUri = ContentUris.withAppendedId(NewsItemMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(newsItemUri, null);
            return newsItemUri;
        }

        // Reached only when insert reported -1.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        // With the table URI, the caller's where applies to all rows; for example, where
        // "categoryId=?" with args {"3"} updates every news item in category 3, and a null where
        // updates every row.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR:
                count = db.update(NewsItemMetadata.TABLE_NAME, values, where, whereArgs);
                break;
            case INCOMING_NEWSITEM_SINGLE_URI_INDICATOR:
                // Row id 42 with where "isLoadedByTag=1" becomes "_id=42 AND (isLoadedByTag=1)",
                // and an empty where leaves just "_id=42"; the parentheses keep an OR inside the
                // caller's condition from escaping the id restriction.
                String newsItemId = uri.getPathSegments().get(1);
                count = db.update(NewsItemMetadata.TABLE_NAME, values, NewsItemMetadata._ID + "=" + newsItemId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification goes to the request URI even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // With the table URI and a null where, the whole newsitem table is cleared, and the number
        // of removed rows is returned.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_NEWSITEM_COLLECTION_URI_INDICATOR:
                count = db.delete(NewsItemMetadata.TABLE_NAME, where, whereArgs);
                break;
            case INCOMING_NEWSITEM_SINGLE_URI_INDICATOR:
                // Composed exactly as in update, so a row URI never deletes more than that one
                // row, whatever where the caller adds.
                String newsItemId = uri.getPathSegments().get(1);
                count = db.delete(NewsItemMetadata.TABLE_NAME, NewsItemMetadata._ID + "=" + newsItemId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are told after every delete, including one that removed
        // nothing.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
