/*
 * Lends ShardedJedis connections from the injected ShardedJedisPool and takes them back. A
 * connection flagged broken goes through returnBrokenResource so the pool does not lend it again;
 * every other connection is returned normally.
 */
package com.evdevel.redis;

import com.evdevel.redis.interfaces.RedisDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

@Repository("redisDataSource")
public class RedisDataSourceImp implements RedisDataSource {

	@Autowired
	private ShardedJedisPool shardedJedisPool;

	@Override
	public ShardedJedis getRedisClient() {
		return shardedJedisPool.getResource();
	}

	@Override
	public void returnResource(ShardedJedis shardedJedis) {
		shardedJedisPool.returnResource(shardedJedis);
	}

	@Override
	public void returnResource(ShardedJedis redis, boolean isbroken) {
		if (isbroken) {
			shardedJedisPool.returnBrokenResource(redis);
		} else {
			shardedJedisPool.returnResource(redis);
		}
	}
}
