/*
 * Extends the Jedis shard descriptor only to print its settings to standard output. The password
 * itself is shown as asterisks, or as null when absent.
 */
package com.evdevel.redis;

public class JedisShardInfo extends redis.clients.jedis.JedisShardInfo {

	public JedisShardInfo(String host, int port, int connectionTimeout,
			int soTimeout, int weight, boolean ssl) {
		super(host, port, connectionTimeout, soTimeout, weight, ssl);
		System.out.println(host+" "+port+" "+connectionTimeout+" "+soTimeout+" "+weight+" "+ssl);
	}

	@Override
	public void setPassword(String auth) {
		super.setPassword(auth);
		System.out.println("psw "+(auth==null?null:"******"));
	}

	

}
