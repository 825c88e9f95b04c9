/*
 * Lends sharded Redis clients and takes them back. Each getRedisClient must be matched by one
 * returnResource, using the two-argument form when the connection broke.
 */
package com.evdevel.redis.interfaces;

import redis.clients.jedis.ShardedJedis;

public interface RedisDataSource {

	/**
	 * 获取 ShardedJedis。必须配合 returnResource使用
	 * @return
	 */
	public abstract ShardedJedis getRedisClient();
	
	
	public void returnResource(ShardedJedis shardedJedis);

	/**
	 * 返回资源。当出现网络连接链接断开时，要设置 isbroken为true，否则，redis 的连接池
	 * 无法释放连接资源。
	 * @param redis
	 * @param isbroken
	 */
	public void returnResource(ShardedJedis redis, boolean isbroken);
}
