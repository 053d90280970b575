package ua.com.tv24.news.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatternUtilsTest {

	@Test
	public void turnsEscapesIntoCharacters() {
		assertEquals("a\nb\tc\"d\\eфfAgAh",
				PatternUtils.unescape_perl_string("a\\nb\\tc\\\"d\\\\e\\u0444f\\101g\\x41h"));
		assertEquals("Новини 24: план", PatternUtils.unescape_perl_string("Новини 24: план"));
	}
}
