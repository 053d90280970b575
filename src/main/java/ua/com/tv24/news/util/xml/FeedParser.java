/*
 * Contract for turning a source into a parsed Feed.
 */
package ua.com.tv24.news.util.xml;

import ua.com.tv24.news.util.xml.pojo.Feed;

public interface FeedParser {
    Feed parse();
}
