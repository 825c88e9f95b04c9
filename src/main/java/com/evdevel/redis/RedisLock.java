/*
 * Polls SET NX EX on one key, sleeping 50 ms between tries, until it succeeds or the two-second
 * wait has passed. The UUID value, one per instance, lets unlock recognise its own key.
 */
package com.evdevel.redis;

import java.util.UUID;

import redis.clients.jedis.ShardedJedis;

/**
 * Redis 锁：SETNX 带过期时间取得 key，持有者死掉后锁自动过期；取不到时在短时间内重试。
 */
public class RedisLock {

	/** 锁过期时间(秒) */
	static final int EXPIRE = 10;
	/** 取锁最长等待时间(毫秒) */
	static final long TIMEOUT = 2000;

	private ShardedJedis jedis;
	private String key;
	private String value = UUID.randomUUID().toString();

	public RedisLock(ShardedJedis jedis, String key) {
		this.jedis = jedis;
		this.key = key;
	}

	public boolean lock() throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The reply is OK only when the key was absent; otherwise the loop checks the deadline and
		// retries.
		while (!"OK".equals(jedis.set(key, value, "NX", "EX", EXPIRE))) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * 只删除本锁持有的 key
	 */
	public void unlock() {
		if (value.equals(jedis.get(key)))
			jedis.del(key);
	}
}
