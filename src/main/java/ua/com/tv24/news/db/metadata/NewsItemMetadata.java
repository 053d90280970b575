package ua.com.tv24.news.db.metadata;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, authority and MIME types for the newsitem table. DatabaseHelper creates one column
 * per constant, and NewsItemProvider maps each one in its projection map. NewsItemProvider.insert
 * requires every column except _ID, so a new column must be added in all three places, otherwise
 * queries naming it or inserts lacking it will fail. Columns documented as STRING are created as
 * TEXT. The have/is flags are INTEGER columns, and the count and time fields are INTEGER as well.
 * Raising DATABASE_VERSION is also needed, and that upgrade drops every cached row.
 */
public final class NewsItemMetadata implements BaseColumns {

    /**
     * The authority for this content provider
     */
    public static final String AUTHORITY = "ua.com.tv24.news.db.provider.NewsItemProvider";

    /**
     * Public constructor made private, to make sure it never gets instantiated.
     */
    private NewsItemMetadata() {
    }

    /**
     * The table created internally that is going to host our data.
     */
    public static final String TABLE_NAME = "newsitem";

    /**
     * The CMS id of this news.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String CMS_ID = "cmsId";
    /**
     * Secondary id (webId).
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String WEB_ID = "webId";
    /**
     * The name for this news.
     */
    public static final String NAME = "name";
    /**
     * Id of the category of this news.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String CATEGORY_ID = "categoryId";
    /**
     * News summary text.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String SUMMARY = "summary";
    /**
     * Publication time.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String PUB_TIME = "pubTime";
    /**
     * News image url.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String IMG = "img";
    /**
     * News time text.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String TIME = "time";
    /**
     * Is news have video.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String HAVE_VIDEO = "haveVideo";
    /**
     * Is news have comments.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String HAVE_COMMENTS = "haveComments";
    /**
     * Is photo news.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String IS_PHOTO_NEWS = "isPhotoNews";
    /**
     * Number of comments.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COMMENTS_COUNT = "commentsCount";
    /**
     * News last comment text.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String LAST_COMMENT = "lastComment";
    /**
     * User who post last comment.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String COMMENT_USER = "commentUser";
    /**
     * Time of last comment.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COMMENT_TIME = "commentTime";
    /**
     * Time of last comment as a String.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String COMMENT_TIME_STRING = "commentTimeString";
    /**
     * News full-sized image.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String BIG_IMAGE = "bigImage";
    /**
     * All news images data.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String IMAGES_DATA = "imagesData";
    /**
     * News tags.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String TAGS = "tags";
    /**
     * Wheather news are loaded by some tag.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String IS_LOADED_BY_TAG = "isLoadedByTag";
    /**
     * Wheather this news is loaded from news link.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String IS_LOADED_FROM_NEWS_LINK = "isLoadedFromNewsLink";
    /**
     * Full-sized video url.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String FULL_VIDEO_PATH = "fullVideoPath";
    /**
     * Mobile video url.
     * <P>
     * Type: STRING
     * </P>
     */
    public static final String MOBILE_VIDEO_PATH = "mobileVideoPath";

    /**
     * The content:// style URL for our internal data
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * The items MIME type for our content. {@hide}
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ua.com.tv24.news.newsitem";
    /**
     * The single item MIME type for our content. {@hide}
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ua.com.tv24.news.newsitem";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "_id ASC";
}
