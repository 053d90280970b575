/*
 * Creates and versions the SQLite file news24.db, which holds the category, newsitem and brand
 * tables. SQLiteOpenHelper calls onCreate when the database is first created and onUpgrade when
 * the stored version is lower than DATABASE_VERSION. The upgrade path drops all three tables and
 * rebuilds them, so any version increase discards every stored row. Table and column names come
 * from the metadata classes, so the providers' queries and these definitions share one set of
 * names.
 */
package ua.com.tv24.news.db.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ua.com.tv24.news.db.metadata.BrandMetadata;
import ua.com.tv24.news.db.metadata.CategoryMetadata;
import ua.com.tv24.news.db.metadata.NewsItemMetadata;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String DATABASE_NAME = "news24.db";

    /**
     * Raising this number on an installed copy triggers onUpgrade, which wipes the three tables
     * rather than migrating them.
     */
    private static final int DATABASE_VERSION = 66;

    /**
     * The null argument selects the default cursor factory; the file itself is opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each _ID is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and equals the id that
        // insert returns. No other column has a constraint, so rows with the same cmsId are stored
        // as separate rows.
        db.execSQL("CREATE TABLE " + CategoryMetadata.TABLE_NAME + " ("
                + CategoryMetadata._ID + " INTEGER PRIMARY KEY,"
                + CategoryMetadata.CMS_ID + " INTEGER,"
                + CategoryMetadata.NAME + " TEXT, "
                + CategoryMetadata.SELECTED + " INTEGER, "
                + CategoryMetadata.POSITION + " INTEGER, "
                + CategoryMetadata.TAGS + " TEXT, "
                + CategoryMetadata.ICONACTIVEPATH + " TEXT, "
                + CategoryMetadata.ICONINACTIVEPATH + " TEXT, "
                + CategoryMetadata.ICONUPDATEDDATE + " TEXT, "
                + CategoryMetadata.ICONACTIVE + " BLOB, "
                + CategoryMetadata.ICONINACTIVE + " BLOB"
                + ");");
        // The column order here does not matter to the providers, since they read and write by
        // column name through ContentValues and projection maps.
        db.execSQL("CREATE TABLE " + NewsItemMetadata.TABLE_NAME + " ("
                + NewsItemMetadata._ID + " INTEGER PRIMARY KEY,"
                + NewsItemMetadata.CMS_ID + " INTEGER,"
                + NewsItemMetadata.WEB_ID + " INTEGER,"
                + NewsItemMetadata.CATEGORY_ID + " INTEGER,"
                + NewsItemMetadata.NAME + " TEXT,"
                + NewsItemMetadata.SUMMARY + " TEXT,"
                + NewsItemMetadata.PUB_TIME + " INTEGER,"
                + NewsItemMetadata.IMG + " TEXT, "
                + NewsItemMetadata.TIME + " TEXT, "
                + NewsItemMetadata.HAVE_VIDEO + " INTEGER, "
                + NewsItemMetadata.HAVE_COMMENTS + " INTEGER, "
                + NewsItemMetadata.IS_PHOTO_NEWS + " INTEGER, "
                + NewsItemMetadata.COMMENTS_COUNT + " INTEGER, "
                + NewsItemMetadata.LAST_COMMENT + " TEXT, "
                + NewsItemMetadata.COMMENT_USER + " TEXT, "
                + NewsItemMetadata.COMMENT_TIME + " INTEGER, "
                + NewsItemMetadata.COMMENT_TIME_STRING + " TEXT, "
                + NewsItemMetadata.BIG_IMAGE + " TEXT, "
                + NewsItemMetadata.IMAGES_DATA + " TEXT, "
                + NewsItemMetadata.TAGS + " TEXT, "
                + NewsItemMetadata.IS_LOADED_BY_TAG + " INTEGER, "
                + NewsItemMetadata.FULL_VIDEO_PATH + " TEXT, "
                + NewsItemMetadata.MOBILE_VIDEO_PATH + " TEXT, "
                + NewsItemMetadata.IS_LOADED_FROM_NEWS_LINK + " INTEGER "
                + ");");
        // SQLite compares column names case-insensitively, so the upper-case LINK and DATA names
        // work like the lower-case ones.
        db.execSQL("CREATE TABLE " + BrandMetadata.TABLE_NAME + " ("
                + BrandMetadata._ID + " INTEGER PRIMARY KEY,"
                + BrandMetadata.KEY + " TEXT,"
                + BrandMetadata.TIMESTAMP + " TEXT,"
                + BrandMetadata.LINK + " TEXT,"
                + BrandMetadata.URI + " TEXT,"
                + BrandMetadata.DATA + " BLOB"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a warning is logged; no data is carried over to the new schema.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS lets each drop succeed even when an older schema lacked that table, and
        // onCreate then rebuilds all three tables from the current definitions.
        db.execSQL("DROP TABLE IF EXISTS " + CategoryMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NewsItemMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BrandMetadata.TABLE_NAME);
        onCreate(db);
    }
}
