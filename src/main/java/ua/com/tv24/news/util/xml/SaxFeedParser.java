/*
 * Parses the stored stream with the platform's SAX parser and returns the Feed built by a
 * FeedHandler.
 */
package ua.com.tv24.news.util.xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import ua.com.tv24.news.util.xml.pojo.Feed;

public class SaxFeedParser extends BaseFeedParser {

    public SaxFeedParser(InputStream is){
        super(is);
    }
    /**
     * Only the byte stream is kept; any character stream, encoding or system id is not used.
     */
    public SaxFeedParser(InputSource is) {
        // inputSource: this is a wrapper for the inputStream
        super(is.getByteStream());
    }


    @Override
    public Feed parse() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Gives FeedHandler non-empty local names.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            FeedHandler handler = new FeedHandler();
            parser.parse(this.getInputStream(), handler);
            return handler.getFeed();
        } catch (Exception e) {
            // Parser and I/O errors reach callers as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

}
