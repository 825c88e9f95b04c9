/*
 * Hashes the string's UTF-8 bytes and writes each digest byte as two hex digits, giving 32
 * characters. Checked exceptions are rethrown unchecked.
 */
package com.vallator.server.util;

import java.security.MessageDigest;

public class MD5Util {

	/**
	 * 字符串的MD5，大写十六进制
	 * @param s
	 * @return
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
