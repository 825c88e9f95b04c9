/*
 * Base for work run against a sharded Redis connection, returning a typed result from doInRedis.
 */
package com.evdevel.redis;

import redis.clients.jedis.ShardedJedis;

public abstract class ExcuteCallback<T> {
	/**
	 * 在redis 链接上执行。
	 * @param jedis
	 * @return
	 */
	public abstract T doInRedis(ShardedJedis jedis);
}
