/*
 * Holds settings that are read once, at class load, from config/config.properties relative to the
 * working directory. Every getter reads from that one shared Properties object and falls back to
 * its default.
 */
package com.vallator.server.util;

import java.io.FileInputStream;
import java.util.Properties;

public class Config {
	private static Properties properties = new Properties();
	static{
		// A missing or unreadable file only prints a stack trace. The properties then stay empty,
		// so getters return null or their default.
		try (FileInputStream fin = new FileInputStream("config/config.properties")) {
			properties.load(fin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getProperty(String key){
		return properties.getProperty(key);
	}
	
	public static String getProperty(String key,String df){
		return properties.getProperty(key,df);
	}
	
	/**
	 * A value that does not parse, such as "abc" or "5 " with a trailing space, prints a stack
	 * trace and returns df.
	 */
	public static int getInt(String key,int df){
		String p = properties.getProperty(key);
		if(p == null)return df;
		try {
			return Integer.parseInt(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return df;
	}
	public static long getLong(String key,long df){
		String p = properties.getProperty(key);
		if(p == null)return df;
		try {
			return Long.parseLong(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return df;
	}
}
