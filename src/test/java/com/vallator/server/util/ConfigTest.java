/*
 * Pins down Config lookups: a present key returns its value. A missing key, or a value that does
 * not parse as a number (such as redis.host read as an int or long), falls back to the given
 * default.
 */
package com.vallator.server.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void settingsOrTheirDefaults() {
		assertEquals("localhost", Config.getProperty("redis.host"));
		assertEquals("df", Config.getProperty("missing", "df"));
		assertEquals(6379, Config.getInt("redis.port", 0));
		assertEquals(5, Config.getInt("missing", 5));
		assertEquals(5, Config.getInt("redis.host", 5));
		assertEquals(2000L, Config.getLong("redis.soTimeout", 0));
		assertEquals(5L, Config.getLong("missing", 5));
		assertEquals(5L, Config.getLong("redis.host", 5));
	}
}
