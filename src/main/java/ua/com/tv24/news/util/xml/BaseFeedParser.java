/*
 * Holds the XML element and attribute names shared by the feed parsers, plus the input stream that
 * a concrete parser reads in its parse method. FeedHandler compares element local names against
 * these constants ignoring case, so their spelling decides which tags are recognised.
 */
package ua.com.tv24.news.util.xml;

import java.io.InputStream;

public abstract class BaseFeedParser implements FeedParser {

    // names of the XML tags
    static final String FEED = "feed";
    static final String BRANDING = "branding";
    static final String BRAND = "brand";
    /**
     * KEY, LINK, TIMESTAMP and URI are read as attributes of a brand element, not as child
     * elements.
     */
    static final String KEY = "key";
    static final String LINK = "link";
    static final String TIMESTAMP = "timestamp";
    static final String URI = "uri";

    static final String CATEGORIES = "categories";
    static final String CATEGORY = "category";
    /**
     * ID through ICONUPDATEDDATE are read as attributes of category; ID, NAME and TAGS are also
     * matched as child element names inside a newsModel.
     */
    static final String ID = "id";
    static final String NAME = "name";
    static final String ICONACTIVEPATH = "iconActivePath";
    static final String ICONINACTIVEPATH = "iconInactivePath";
    static final String TAGS = "tags";
    static final String ICONUPDATEDDATE = "iconUpdatedDate";

    static final String NEWSCOUNT="newsCount";

    static final String NEWS = "news";
    static final String NEWSMODEL = "newsModel";
    static final String WEBSITEID = "websiteId";
    static final String CATEGORYID = "categoryId";
    static final String SUMMARY = "summary";
    static final String PUBDATE = "pubDate";
    static final String PUBTIME = "pubTime";
    static final String PHOTO1 = "photo1";
    static final String FULLVIDEOPATH = "fullVideoPath";
    static final String NTIME = "nTime";
    static final String NCOMMENTSCOUNT = "nCommentsCount";
    static final String NLASTCOMMENT = "nLastComment";
    static final String NCOMMENTUSER = "nCommentUser";
    static final String NCOMMENTTIME = "nCommentTime";
    static final String NCOMMENTTIMESTRING = "nCommentTimeString";
    static final String PHOTO2 = "photo2";
    static final String IMAGESDATA = "imagesData";
    static final String MOBILEVIDEOPATH = "mobileVideoPath";

    /**
     * Package-visible; subclasses read it through getInputStream.
     */
    InputStream is;

    protected BaseFeedParser(InputStream is) {
        this.is = is;
    }

    protected InputStream getInputStream() {
        return is;
    }

}
