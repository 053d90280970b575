/*
 * Content provider over the brand table, reached through two URI shapes: the whole table, and one
 * row chosen by a numeric _ID path segment. For the single-row shape, query, update and delete add
 * an _ID condition and combine it with the caller's where clause, while insert accepts only the
 * table shape. Writes notify observers of the URI they got, and query registers the returned
 * cursor on its URI, so open cursors can reload after changes. The database comes from mOpenHelper
 * of BaseProvider.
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

import ua.com.tv24.news.db.metadata.BrandMetadata;

/**
 * The brand table, in the same pattern as CategoryProvider.
 */
public class BrandProvider extends BaseProvider {
    /**
     * Maps each exposed column to itself. With it set on SQLiteQueryBuilder, a requested column
     * outside the map is rejected, and a null projection selects the mapped columns.
     */
    private static HashMap<String, String> brandsProjectionMap;

    private static final int INCOMING_BRAND_COLLECTION_URI_INDICATOR = 1;
    private static final int INCOMING_BRAND_SINGLE_URI_INDICATOR = 2;
    private static final UriMatcher uriMatcher;

    static {
        brandsProjectionMap = new HashMap<String, String>();
        brandsProjectionMap.put(BrandMetadata._ID, BrandMetadata._ID);
        brandsProjectionMap.put(BrandMetadata.KEY, BrandMetadata.KEY);
        brandsProjectionMap.put(BrandMetadata.TIMESTAMP, BrandMetadata.TIMESTAMP);
        brandsProjectionMap.put(BrandMetadata.LINK, BrandMetadata.LINK);
        brandsProjectionMap.put(BrandMetadata.URI, BrandMetadata.URI);
        brandsProjectionMap.put(BrandMetadata.DATA, BrandMetadata.DATA);

        // "#" matches only a numeric segment, so a path like the table name plus "/abc" falls
        // through to the default branch and throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(BrandMetadata.AUTHORITY,
                BrandMetadata.TABLE_NAME,
                INCOMING_BRAND_COLLECTION_URI_INDICATOR);
        uriMatcher.addURI(BrandMetadata.AUTHORITY,
                BrandMetadata.TABLE_NAME + "/#",
                INCOMING_BRAND_SINGLE_URI_INDICATOR);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case INCOMING_BRAND_COLLECTION_URI_INDICATOR:
                return BrandMetadata.CONTENT_TYPE;
            case INCOMING_BRAND_SINGLE_URI_INDICATOR:
                return BrandMetadata.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case INCOMING_BRAND_COLLECTION_URI_INDICATOR:
                qb.setTables(BrandMetadata.TABLE_NAME);
                qb.setProjectionMap(brandsProjectionMap);
                break;
            case INCOMING_BRAND_SINGLE_URI_INDICATOR:
                qb.setTables(BrandMetadata.TABLE_NAME);
                qb.setProjectionMap(brandsProjectionMap);
                // Segment 1 is the id after the table name; the "#" pattern guarantees it is
                // digits before it is joined into the SQL.
                qb.appendWhere(BrandMetadata._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sortOrder falls back to the table's default order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = BrandMetadata.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, orderBy);
        // Counting makes the query run here, inside the provider, and not on the caller's first
        // access.
        c.getCount();
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (uriMatcher.match(uri) != INCOMING_BRAND_COLLECTION_URI_INDICATOR) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Rows are looked up and updated by key elsewhere, so an insert without one is refused.
        if (!initialValues.containsKey(BrandMetadata.KEY)) {
            throw new SQLException("Failed to insert row because 'key' is needed " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(BrandMetadata.TABLE_NAME, BrandMetadata.KEY, initialValues);
        // SQLiteDatabase.insert returns -1 on failure, which lands on the exception below.
        if (rowId > 0) {
            Uri brandUri = ContentUris.withAppendedId(BrandMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(brandUri, null);
            return brandUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_BRAND_COLLECTION_URI_INDICATOR:
                count = db.update(BrandMetadata.TABLE_NAME, values, where, whereArgs);
                break;
            case INCOMING_BRAND_SINGLE_URI_INDICATOR:
                String brandId = uri.getPathSegments().get(1);
                // For example, URI ".../7" with where "link=?" becomes "_id=7 AND (link=?)". The
                // parentheses keep an OR inside the caller's clause from widening past the id
                // condition.
                count = db.update(BrandMetadata.TABLE_NAME, values, BrandMetadata._ID + "=" + brandId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_BRAND_COLLECTION_URI_INDICATOR:
                // A null where deletes every row of the table and returns their count.
                count = db.delete(BrandMetadata.TABLE_NAME, where, whereArgs);
                break;
            case INCOMING_BRAND_SINGLE_URI_INDICATOR:
                String brandId = uri.getPathSegments().get(1);
                count = db.delete(BrandMetadata.TABLE_NAME, BrandMetadata._ID + "=" + brandId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
