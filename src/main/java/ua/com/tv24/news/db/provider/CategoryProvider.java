/*
 * Exposes the category table through Android's ContentProvider interface. A static UriMatcher
 * sorts each incoming URI into either the whole table or one row chosen by numeric _ID. Every
 * operation switches on that match and rejects anything else with IllegalArgumentException. Reads
 * go through SQLiteQueryBuilder with a fixed column map. Writes run directly on the database from
 * the helper that BaseProvider.onCreate sets up. Inserts, updates and deletes then call
 * notifyChange, so cursors that query registered on those URIs can learn that the data changed.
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

import ua.com.tv24.news.db.metadata.CategoryMetadata;

public class CategoryProvider extends BaseProvider {
    /**
     * Identity map from each column name a caller may request to the real column;
     * SQLiteQueryBuilder rejects projection names that are not keys here, and a null projection
     * selects every mapped column, including the two blob icon columns.
     */
    private static HashMap<String, String> categoriesProjectionMap;

    private static final int INCOMING_CATEGORY_COLLECTION_URI_INDICATOR = 1;
    private static final int INCOMING_CATEGORY_SINGLE_URI_INDICATOR = 2;
    /**
     * Filled once in the static block below; any URI not registered there matches
     * UriMatcher.NO_MATCH and falls into the default branches that throw.
     */
    private static final UriMatcher uriMatcher;

    static {
        categoriesProjectionMap = new HashMap<String, String>();
        categoriesProjectionMap.put(CategoryMetadata._ID, CategoryMetadata._ID);
        categoriesProjectionMap.put(CategoryMetadata.CMS_ID,
                CategoryMetadata.CMS_ID);
        categoriesProjectionMap.put(CategoryMetadata.NAME,
                CategoryMetadata.NAME);
        categoriesProjectionMap.put(CategoryMetadata.SELECTED,
                CategoryMetadata.SELECTED);
        categoriesProjectionMap.put(CategoryMetadata.POSITION,
                CategoryMetadata.POSITION);
        categoriesProjectionMap.put(CategoryMetadata.TAGS, CategoryMetadata.TAGS);
        categoriesProjectionMap.put(CategoryMetadata.ICONACTIVEPATH,
                CategoryMetadata.ICONACTIVEPATH);
        categoriesProjectionMap.put(CategoryMetadata.ICONINACTIVEPATH,
                CategoryMetadata.ICONINACTIVEPATH);
        categoriesProjectionMap.put(CategoryMetadata.ICONUPDATEDDATE,
                CategoryMetadata.ICONUPDATEDDATE);
        categoriesProjectionMap.put(CategoryMetadata.ICONACTIVE,
                CategoryMetadata.ICONACTIVE);
        categoriesProjectionMap.put(CategoryMetadata.ICONINACTIVE,
                CategoryMetadata.ICONINACTIVE);

        // The "#" wildcard accepts digits only, so category/7 yields code 2 while category/abc or
        // category/7/x yield no match.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(CategoryMetadata.AUTHORITY,
                CategoryMetadata.TABLE_NAME,
                INCOMING_CATEGORY_COLLECTION_URI_INDICATOR);
        uriMatcher.addURI(CategoryMetadata.AUTHORITY,
                CategoryMetadata.TABLE_NAME + "/#",
                INCOMING_CATEGORY_SINGLE_URI_INDICATOR);
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case INCOMING_CATEGORY_COLLECTION_URI_INDICATOR:
                return CategoryMetadata.CONTENT_TYPE;
            case INCOMING_CATEGORY_SINGLE_URI_INDICATOR:
                return CategoryMetadata.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Both accepted cases use the same table and column map; only the single-row case adds a
        // fixed _ID condition, which the builder ANDs with the caller's selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case INCOMING_CATEGORY_COLLECTION_URI_INDICATOR:
                qb.setTables(CategoryMetadata.TABLE_NAME);
                qb.setProjectionMap(categoriesProjectionMap);
                break;
            case INCOMING_CATEGORY_SINGLE_URI_INDICATOR:
                qb.setTables(CategoryMetadata.TABLE_NAME);
                qb.setProjectionMap(categoriesProjectionMap);
                qb.appendWhere(CategoryMetadata._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sortOrder falls back to "_id ASC", ordering rows by ascending row id.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = CategoryMetadata.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Group-by and having are both null, so the builder returns plain rows filtered by the
        // combined where clause.
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, orderBy);

        // Force the query to execute
        c.getCount();

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI is accepted; a row URI such as category/5 throws, because the
        // database chooses the new row's id.
        if (uriMatcher.match(uri) != INCOMING_CATEGORY_COLLECTION_URI_INDICATOR) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The checks below require cmsId, name, selected, position, tags, both icon paths and
        // iconUpdatedDate, while the two blob icon columns may be omitted. Only key presence is
        // tested, so a key mapped to null passes. The checks run in order, so values missing both
        // name and tags fail on 'name'. A null initialValues throws NullPointerException here.
        if (!initialValues.containsKey(CategoryMetadata.CMS_ID)) {
            throw new SQLException("Failed to insert row because 'cmsId' is needed " + uri);
        }

        if (!initialValues.containsKey(CategoryMetadata.NAME)) {
            throw new SQLException("Failed to insert row because 'name' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.SELECTED)) {
            throw new SQLException("Failed to insert row because 'selected' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.POSITION)) {
            throw new SQLException("Failed to insert row because 'position' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.TAGS)) {
            throw new SQLException("Failed to insert row because 'tags' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.ICONACTIVEPATH)) {
            throw new SQLException("Failed to insert row because 'iconActivePath' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.ICONINACTIVEPATH)) {
            throw new SQLException("Failed to insert row because 'iconInactivePath' is needed " + uri);
        }
        if (!initialValues.containsKey(CategoryMetadata.ICONUPDATEDDATE)) {
            throw new SQLException("Failed to insert row because 'iconUpdatedDate' is needed " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // NAME is the null-column hack, which only matters for an empty ContentValues, and the
        // checks above already rule that out. Because _ID is INTEGER PRIMARY KEY, the returned row
        // id is the new row's _ID, and insert returns -1 on failure.
        long rowId = db.insert(CategoryMetadata.TABLE_NAME, CategoryMetadata.NAME, initialValues);
        // Any positive id counts as success; for example, row 12 becomes .../category/12, which is
        // announced to observers and returned so the caller can address that row directly.
        if (rowId > 0) {
            Uri categoryUri = ContentUris.withAppendedId(CategoryMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(categoryUri, null);
            return categoryUri;
        }

        // Reached when insert reported -1, such as when SQLite refuses the row.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        // For the table URI, the caller's where clause applies to the whole table, and a null
        // where updates every category row.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_CATEGORY_COLLECTION_URI_INDICATOR:
                count = db.update(CategoryMetadata.TABLE_NAME, values, where, whereArgs);
                break;
            case INCOMING_CATEGORY_SINGLE_URI_INDICATOR:
                // The path id is ANDed with the caller's condition; for example, id 3 with where
                // "selected=1" becomes "_id=3 AND (selected=1)", and whereArgs still bind to any
                // placeholders inside that condition.
                String categoryId = uri.getPathSegments().get(1);
                count = db.update(CategoryMetadata.TABLE_NAME, values, CategoryMetadata._ID + "=" + categoryId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The change is announced on the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // With the table URI and a null where, every category row is removed, and the number of
        // deleted rows is returned.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int count;
        switch (uriMatcher.match(uri)) {
            case INCOMING_CATEGORY_COLLECTION_URI_INDICATOR:
                count = db.delete(CategoryMetadata.TABLE_NAME, where, whereArgs);
                break;
            case INCOMING_CATEGORY_SINGLE_URI_INDICATOR:
                // Built the same way as in update; for example, id 3 with where "position>2"
                // deletes only if row 3 also satisfies "position>2".
                String categoryId = uri.getPathSegments().get(1);
                count = db.delete(CategoryMetadata.TABLE_NAME, CategoryMetadata._ID + "=" + categoryId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are told even if nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
