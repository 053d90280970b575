/*
 * Checks that PostStats sends a stats hit to the local server with its values URL-encoded. It also
 * checks that a brand click writes an analytics event to the EasyTracker log.
 */
package ua.com.tv24.news.util;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.NewsServer;
import ua.com.tv24.news.Host;
import ua.com.tv24.news.util.ga.GAStatsCreator;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	@Test
	public void postsStatsAndAnalyticsEvents() throws Exception {
		final NewsServer server = Host.server();
		// The action name is compared in its URL-encoded form, as it appears in the hit's query.
		// The hit must also carry this device's id and idgoal=1, which is expected for
		// TARGET_VIDEO.
		final String expected = "action_name=" + URLEncoder.encode("Відео: брифінг", "utf-8");
		new PostStats("35", null, "1.0", "480x800", "robo", PostStats.TARGET_VIDEO, "uk", null, "Відео: брифінг").start();
		Host.idleUntil(() -> server.statsHits.stream().anyMatch(q -> q.contains(expected)
				&& q.contains("_id=" + Const.UNIQUE_ID) && q.contains("idgoal=1")), 30000);

		GAStatsCreator.postBrandClick(null, "http://newsportal.example/");
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(l -> l.msg.equals("event: brand, click, http://newsportal.example/, null")));
	}

	@Test
	public void valuesWithSpacesAndQuotesArriveEncoded() throws Exception {
		final NewsServer server = Host.server();
		final int before = server.statsHits.size();
		// The model name Pixel 7 contains a space. Building a java.net.URI from the raw query
		// throws on a bare space or quote, and the decoded query must hold ["model","Pixel 7"].
		// Only hits after before are searched, so earlier tests' hits are ignored.
		new PostStats("35", null, "1.0", "480x800", "Pixel 7", null, null, null, null).start();
		Host.idleUntil(() -> server.statsHits.subList(before, server.statsHits.size()).stream()
				.anyMatch(q -> q.contains("Pixel")), 30000);
		String hit = server.statsHits.subList(before, server.statsHits.size()).stream()
				.filter(q -> q.contains("Pixel")).findFirst().get();
		new URI("http://stats-portal.example/piwik.php?" + hit);
		assertTrue(URLDecoder.decode(hit, "utf-8"), URLDecoder.decode(hit, "utf-8").contains("[\"model\",\"Pixel 7\"]"));
	}
}
