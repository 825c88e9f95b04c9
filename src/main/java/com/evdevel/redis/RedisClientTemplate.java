/*
 * Runs Redis commands through the injected data source. excute borrows a ShardedJedis, hands it to
 * a callback, logs any exception and turns it into a null result, and always gives the connection
 * back, flagged broken only on a connection error. The hget, expire and del wrappers each put one
 * Jedis call inside an anonymous callback, so callers get null instead of an exception when Redis
 * fails.
 */
package com.evdevel.redis;

import com.evdevel.redis.interfaces.RedisDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Repository("redisClientTemplate")
public class RedisClientTemplate {
	static Logger logger = LoggerFactory.getLogger(RedisClientTemplate.class);

	@Autowired
	private RedisDataSource redisDataSource;

	/**
	 * 在一个借出的连接上执行，执行后总是归还连接；连接出错时作为 broken 归还。出错返回null
	 * @param callback
	 * @return
	 */
	public <T> T excute(ExcuteCallback<T> callback) {
		ShardedJedis jedis = redisDataSource.getRedisClient();
		boolean broken = false;
		try {
			return callback.doInRedis(jedis);
		} catch (Exception e) {
			// Only a JedisConnectionException marks the connection broken. Any other error, such
			// as a wrong-type reply, returns the connection to the pool for reuse.
			broken = e instanceof JedisConnectionException;
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			redisDataSource.returnResource(jedis, broken);
		}
	}

	public String hget(final String key, final String field) {
		return excute(new ExcuteCallback<String>() {
			@Override
			public String doInRedis(ShardedJedis jedis) {
				return jedis.hget(key, field);
			}
		});
	}

	public Long expire(final String key, final int seconds) {
		return excute(new ExcuteCallback<Long>() {
			@Override
			public Long doInRedis(ShardedJedis jedis) {
				return jedis.expire(key, seconds);
			}
		});
	}

	public Long del(final String key) {
		return excute(new ExcuteCallback<Long>() {
			@Override
			public Long doInRedis(ShardedJedis jedis) {
				return jedis.del(key);
			}
		});
	}
}
