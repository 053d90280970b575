package ua.com.tv24.news.db.metadata;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, authority and MIME types for the category table. CategoryProvider builds its URI
 * matcher and projection map from these names, and DatabaseHelper creates the columns from them. A
 * new column therefore has to be added in all three places, and DATABASE_VERSION has to be raised.
 */
public final class CategoryMetadata implements BaseColumns {
    /**
     * Must equal the authority the provider is registered under, because CONTENT_URI and the
     * provider's UriMatcher are both built from it.
     */
    public static final String AUTHORITY = "ua.com.tv24.news.db.provider.CategoryProvider";
    /**
     * Public constructor made private, to make sure it never gets instantiated.
     */
    private CategoryMetadata() {
    }

    /**
     * The table created internally that is going to host our data.
     */
    public static final String TABLE_NAME = "category";

    /**
     * The CMS id of this category.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String CMS_ID = "cmsId";
    /**
     * The name of this category.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String NAME = "name";
    /**
     * Flag that tells us if this category is selected in rubrics list.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String SELECTED = "selected";
    /**
     * This category position in rubrics list.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String POSITION = "position";
    /**
     * Tags of this category.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String TAGS = "tags";

    /**
     * This used to tell us if category icon changed.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String ICONUPDATEDDATE = "iconUpdatedDate";
    /**
     * This used to tell us path to activated category icon.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String ICONACTIVEPATH = "iconActivePath";
    /**
     * This used to tell us path to deactivated category icon.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String ICONINACTIVEPATH = "iconInactivePath";
    /**
     * This used to tell us activated category icon.
     * <P>
     * Type: BLOB
     * </P>
     */
    public static final String ICONACTIVE = "iconActive";
    /**
     * This used to tell us deactivated category icon.
     * <P>
     * Type: BLOB
     * </P>
     */
    public static final String ICONINACTIVE = "iconInactive";

    /**
     * The content:// style URL for our internal data
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * The items MIME type for our content. {@hide}
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ua.com.tv24.news.category";
    /**
     * The single item MIME type for our content. {@hide}
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ua.com.tv24.news.category";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
}
