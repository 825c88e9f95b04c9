/*
 * Treats null and a zero-length string alike; whitespace counts as content.
 */
package com.vallator.server.util;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
