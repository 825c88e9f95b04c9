/*
 * Pairs a cached value with its expiry time, both public and mutable.
 */
package com.evdevel.dao.util;

public class CacheData {
	public Object data;
	public long expiretime;
}
