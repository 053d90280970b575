/*
 * Parses XML feeds with SaxFeedParser and checks the resulting Feed. It covers brand attributes,
 * category attributes and per-item news elements, including an entity and a CDATA summary. Empty
 * elements should give empty strings and absent elements null. A feed holding only newsCount is
 * checked as well.
 */
package ua.com.tv24.news.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ua.com.tv24.news.util.xml.pojo.Brand;
import ua.com.tv24.news.util.xml.pojo.Category;
import ua.com.tv24.news.util.xml.pojo.Feed;
import ua.com.tv24.news.util.xml.pojo.NewsItem;

public class FeedHandlerTest {

	/**
	 * The feed has two news items. The first fills every element, with an &amp; entity in the name
	 * and HTML inside CDATA in the summary. The second has empty video paths and no nLastComment
	 * or imagesData elements.
	 */
	private static final String FEED = """
			<?xml version="1.0" encoding="UTF-8"?>
			<feed>
				<branding>
					<brand key="HEADER" link="http://h/img.png" timestamp="2024-05-01 10:00" uri="http://h/"/>
				</branding>
				<categories>
					<category id="1" name="Політика" iconActivePath="http://h/1_on.png" iconInactivePath="http://h/1_off.png" tags=",політика,економіка," iconUpdatedDate="2024-05-01"/>
					<category id="2" name="Спорт" iconActivePath="http://h/2_on.png" iconInactivePath="http://h/2_off.png" tags=",футбол," iconUpdatedDate="2024-05-02"/>
				</categories>
				<news>
					<newsModel>
						<id>5101</id>
						<websiteId>101</websiteId>
						<categoryId>1</categoryId>
						<name>Бюджет &amp; реформи</name>
						<summary><![CDATA[<p>Текст</p>]]></summary>
						<pubTime>1700000000000</pubTime>
						<photo1>http://h/thumb/101.jpg</photo1>
						<photo2>http://h/big/101.jpg</photo2>
						<fullVideoPath>http://h/101_full.mp4</fullVideoPath>
						<mobileVideoPath>http://h/101_mobile.mp4</mobileVideoPath>
						<nTime>10:52</nTime>
						<nCommentsCount>3</nCommentsCount>
						<nLastComment>Згоден</nLastComment>
						<nCommentUser>Олена Коваль</nCommentUser>
						<nCommentTime>1700000100000</nCommentTime>
						<nCommentTimeString>10:54</nCommentTimeString>
						<imagesData>[{"id":"0_1"}]</imagesData>
						<tags>,політика,</tags>
					</newsModel>
					<newsModel>
						<id>5102</id>
						<websiteId>102</websiteId>
						<categoryId>2</categoryId>
						<name>Матч</name>
						<summary>Рахунок 2:1</summary>
						<pubTime>1690000000000</pubTime>
						<photo1>http://h/thumb/102.jpg</photo1>
						<photo2>http://h/big/102.jpg</photo2>
						<fullVideoPath></fullVideoPath>
						<mobileVideoPath></mobileVideoPath>
						<nTime>09:00</nTime>
						<nCommentsCount>0</nCommentsCount>
						<tags>,футбол,</tags>
					</newsModel>
				</news>
			</feed>
			""";

	private static Feed parse(String xml) {
		// The XML is turned into UTF-8 bytes, matching its declaration, so the Cyrillic content
		// comes through unchanged.
		return new SaxFeedParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parse();
	}

	@Test
	public void readsBrandsCategoriesAndNews() {
		Feed feed = parse(FEED);
		assertEquals(1, feed.getBrandsList().size());
		Brand b = feed.getBrandsList().get(0);
		// Brand fields come from the brand element's attributes and are joined with | so one
		// assertion covers them all.
		assertEquals("HEADER|http://h/img.png|2024-05-01 10:00|http://h/",
				b.getKey() + "|" + b.getLink() + "|" + b.getTimestamp() + "|" + b.getUri());
		assertEquals(2, feed.getCategoriesList().size());
		// The second category is checked, which shows that list order follows the document.
		Category c = feed.getCategoriesList().get(1);
		assertEquals("2|Спорт|http://h/2_on.png|http://h/2_off.png|,футбол,|2024-05-02", c.getId() + "|" + c.getName()
				+ "|" + c.getIconActivePath() + "|" + c.getIconInactivePath() + "|" + c.getTags() + "|" + c.getIconUpdatedDate());
		assertEquals(2, feed.getNewsList().size());
		NewsItem n = feed.getNewsList().get(0);
		// Values are trimmed before comparing, so any surrounding whitespace the parser keeps is
		// ignored. The entity is decoded to &, and the CDATA summary keeps its HTML tags as text.
		assertEquals("5101|101|1|Бюджет & реформи|<p>Текст</p>|1700000000000|http://h/thumb/101.jpg|http://h/big/101.jpg"
				+ "|http://h/101_full.mp4|http://h/101_mobile.mp4|10:52|3|Згоден|Олена Коваль|1700000100000"
				+ "|[{\"id\":\"0_1\"}]|,політика,", String.join("|", trim(n.getId(), n.getWebId(), n.getCategoryId(),
				n.getName(), n.getSummary(), n.getPubTime(), n.getPhoto1(), n.getPhoto2(), n.getFullVideoPath(),
				n.getMobileVideoPath(), n.getTime(), n.getCommentsCount(), n.getLastComment(), n.getCommentUser(),
				n.getCommentTime(), n.getImagesData(), n.getTags())));
		n = feed.getNewsList().get(1);
		// Empty video elements give empty strings, not null. The missing nLastComment and
		// imagesData give null, and newsCount stays null when absent.
		assertEquals("5102|102|2|Матч|Рахунок 2:1||", String.join("|", trim(n.getId(), n.getWebId(),
				n.getCategoryId(), n.getName(), n.getSummary(), n.getFullVideoPath(), n.getMobileVideoPath())));
		assertNull(n.getLastComment());
		assertNull(n.getImagesData());
		assertNull(feed.getNewsCount());
	}

	@Test
	public void readsNewsCount() {
		// A feed with only newsCount gives that count as a string and a null news list, not an
		// empty one.
		Feed feed = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>\n\t<newsCount>3</newsCount>\n</feed>");
		assertEquals("3", feed.getNewsCount());
		assertNull(feed.getNewsList());
	}

	/**
	 * Trims the array in place and returns it. A null value would throw NullPointerException, so
	 * only fields the feed fills can be passed.
	 */
	private static String[] trim(String... values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}
}
