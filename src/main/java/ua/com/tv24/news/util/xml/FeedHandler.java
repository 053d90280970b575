/*
 * Builds a Feed from SAX events as an XML document streams through. startDocument creates the
 * empty Feed and text buffer. startElement creates the branding, categories and news lists and
 * fills Brand and Category objects from attributes. characters gathers element text, which
 * endElement copies into the NewsItem field named by the closing tag. Container tags must come
 * before their entries, because entries are added to the list their container created, and each
 * callback logs and rethrows a SAXException so parsing stops on the first error.
 */
package ua.com.tv24.news.util.xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ua.com.tv24.news.util.xml.pojo.Brand;
import ua.com.tv24.news.util.xml.pojo.Category;
import ua.com.tv24.news.util.xml.pojo.Feed;
import ua.com.tv24.news.util.xml.pojo.NewsItem;

public class FeedHandler extends DefaultHandler {
    /**
     * Created fresh in startDocument, so a handler reused for a second document returns a new
     * Feed.
     */
    private Feed feed;
    // Stores the object currently being "processed" by the parser.
    private Object currentItem;
    /**
     * Only ever set to NewsItem here; endElement checks it before casting currentItem.
     */
    private ItemType currentType;
    // Stores the characters encountered from one start element event to the
    // corresponding end element event.
    private StringBuilder builder;
    /**
     * Returns null until startDocument has run.
     */
    public Feed getFeed() {
        return feed;
    }

    public FeedHandler() {
    }

    public enum ItemType {
        AdSettings, NewsItem
    }

    // External entities are never fetched; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    // Called by the parser to report text within the body of an
    // element, assuming it even encounters any.
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        try {
            // The text of one element may arrive over several calls, so it is appended rather than
            // replaced.
            super.characters(ch, start, length);
            builder.append(ch, start, length);
        } catch (SAXException e) {
            // Logged here and rethrown so the parser still aborts.
            e.printStackTrace();
            throw e;
        }
    }

    // Called by the parser at the start of the XML document.
    public void startDocument() throws SAXException {
        try {
            super.startDocument();
            this.feed = new Feed();
            this.builder = new StringBuilder();
        } catch (SAXException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Called by the parser when it encounters a starting element tag
    // within the document.
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) throws SAXException {
        try {
            super.startElement(namespaceURI, localName, qName, attributes);
            // Matching uses localName, which is filled in because SaxFeedParser makes the factory
            // namespace-aware; case is ignored, so Brand and BRAND both match.
            if (localName.equalsIgnoreCase(BaseFeedParser.BRANDING)) {
                feed.setBrandsList(new ArrayList<>());
            } else if (localName.equalsIgnoreCase(BaseFeedParser.BRAND)) {
                Brand brand = new Brand();
                // An empty namespace URI selects the plain, unprefixed attribute; a missing
                // attribute gives null rather than an error.
                brand.setKey(attributes.getValue("", BaseFeedParser.KEY));
                brand.setLink(attributes.getValue("", BaseFeedParser.LINK));
                brand.setTimestamp(attributes.getValue("", BaseFeedParser.TIMESTAMP));
                brand.setUri(attributes.getValue("", BaseFeedParser.URI));
                // Relies on the list that an earlier branding tag created.
                feed.getBrandsList().add(brand);
            } else if (localName.equalsIgnoreCase(BaseFeedParser.CATEGORIES)) {
                feed.setCategoriesList(new ArrayList<>());
            } else if (localName.equalsIgnoreCase(BaseFeedParser.CATEGORY)) {
                Category cat = new Category();
                cat.setId(attributes.getValue("", BaseFeedParser.ID));
                cat.setName(attributes.getValue("", BaseFeedParser.NAME));
                cat.setIconActivePath(attributes.getValue("", BaseFeedParser.ICONACTIVEPATH));
                cat.setIconInactivePath(attributes.getValue("", BaseFeedParser.ICONINACTIVEPATH));
                cat.setTags(attributes.getValue("", BaseFeedParser.TAGS));
                cat.setIconUpdatedDate(attributes.getValue("", BaseFeedParser.ICONUPDATEDDATE));
                // Same ordering rule: a categories tag must come first.
                feed.getCategoriesList().add(cat);
            } else if (localName.equalsIgnoreCase(BaseFeedParser.NEWS)) {
                // Each news tag starts a new, empty list, so a second news element replaces the
                // items of the first.
                feed.setNewsList(new ArrayList<>());
            } else if (localName.equalsIgnoreCase(BaseFeedParser.NEWSMODEL)) {
                // From here until the matching end tag, endElement treats child tags as NewsItem
                // fields.
                currentType = ItemType.NewsItem;
                this.currentItem = new NewsItem();
                // The item is added before its fields are filled; endElement then mutates this
                // same object.
                feed.getNewsList().add((NewsItem) currentItem);
            }

        } catch (SAXException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Called by the parser when it encounters an ending element tag
    // within the document.
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        try {
            super.endElement(namespaceURI, localName, qName);
            // Text is mapped to fields, and the buffer cleared, only while a newsModel is open.
            if (this.currentItem != null) {

                if (ItemType.NewsItem.equals(currentType)) {
                    // NEWS-RELATED CASES
                    if (localName.equalsIgnoreCase(BaseFeedParser.ID)) {
                        ((NewsItem) currentItem).setId(builder.toString());
                    }
                    // id is tested apart from this chain; since no branch below matches id, an id
                    // tag still sets only the id field.
                    if (localName.equalsIgnoreCase(BaseFeedParser.WEBSITEID)) {
                        ((NewsItem) currentItem).setWebId(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.CATEGORYID)) {
                        ((NewsItem) currentItem).setCategoryId(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NAME)) {
                        ((NewsItem) currentItem).setName(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.SUMMARY)) {
                        ((NewsItem) currentItem).setSummary(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.PUBTIME)) {
                        ((NewsItem) currentItem).setPubTime(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.PHOTO1)) {
                        ((NewsItem) currentItem).setPhoto1(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.FULLVIDEOPATH)) {
                        ((NewsItem) currentItem).setFullVideoPath(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NTIME)) {
                        ((NewsItem) currentItem).setTime(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NCOMMENTSCOUNT)) {
                        ((NewsItem) currentItem).setCommentsCount(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NLASTCOMMENT)) {
                        ((NewsItem) currentItem).setLastComment(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NCOMMENTUSER)) {
                        ((NewsItem) currentItem).setCommentUser(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NCOMMENTTIME)) {
                        ((NewsItem) currentItem).setCommentTime(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NCOMMENTTIMESTRING)) {
                        ((NewsItem) currentItem).setCommentTimeString(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.PHOTO2)) {
                        ((NewsItem) currentItem).setPhoto2(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.IMAGESDATA)) {
                        ((NewsItem) currentItem).setImagesData(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.TAGS)) {
                        ((NewsItem) currentItem).setTags(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.MOBILEVIDEOPATH)) {
                        ((NewsItem) currentItem).setMobileVideoPath(builder.toString());
                    } else if (localName.equalsIgnoreCase(BaseFeedParser.NEWSMODEL)) {
                        // Closing newsModel ends field mapping; the builder is still cleared below
                        // because currentItem was non-null when checked.
                        this.currentItem = null;
                    }
                }

                // Throw the old characters away, that way we can
                // start gathering up new characters at the start of the next
                // XML tag.
                builder.setLength(0);
            }else {
                // Outside a newsModel the buffer is not cleared at end tags, so the value here is
                // all text gathered since the last clear, with outer whitespace trimmed; for
                // example " 12 " with nothing else gathered gives "12".
                if (localName.equalsIgnoreCase(BaseFeedParser.NEWSCOUNT)) {
                    feed.setNewsCount(builder.toString().trim());
                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
