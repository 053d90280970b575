package ua.com.tv24.news.db.metadata;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URI constants for the brand table. DatabaseHelper builds the table from these
 * names, so a renamed or added column reaches existing installs only after DATABASE_VERSION is
 * raised.
 */
public class BrandMetadata implements BaseColumns {

    /**
     * The authority for this content provider
     */
    public static final String AUTHORITY = "ua.com.tv24.news.db.provider.BrandProvider";

    /**
     * Internal constructor, to make sure it never gets instantiated.
     */
    private BrandMetadata() {
    }

    /**
     * The table created internally that is going to host our data
     */
    public static final String TABLE_NAME = "brand";

    public static final String KEY = "key";
    public static final String TIMESTAMP = "timestamp";
    /**
     * LINK and DATA are upper-case while the other names are lower-case, so code should use these
     * constants rather than retyping the names.
     */
    public static final String LINK = "LINK";
    public static final String URI = "uri";
    public static final String DATA = "DATA";

    /**
     * The content:// style URL for our internal data
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * The items MIME type for our content. {@hide}
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ua.com.tv24.news.brand";
    /**
     * The single item MIME type for our content. {@hide}
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ua.com.tv24.news.brand";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
}
