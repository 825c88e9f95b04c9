/*
 * Exercises the account service over RMI against a live Redis and database. It covers third-party
 * login creating and caching a user, the lock state blocking login, signed uid login falling back
 * to the database, and lookups by uid, openid and account. Cached users are read directly from
 * hash field user under u:game:uid.
 */
package com.evdevel.roomgame;

import static org.junit.Assert.*;

import atg.taglib.json.util.JSONObject;

import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class AccountServiceTest extends StartedProgram {

	@Test
	public void loginByThirdPartMakesUserOnceAndCachesIt() throws Exception {
		String openid = "openid-" + UUID.randomUUID();
		JSONObject first = login(openid);
		assertEquals(200, first.getInt("status"));
		// With GAME 1 and uid 7 the key is u:1:7.
		String key = "u:" + GAME + ":" + first.getLong("uid");
		assertEquals(first.getString("token"), new JSONObject(redis.hget(key, "user")).getString("token"));
		// ttl is -1 for a key with no expiry, so a value above 7000 seconds shows that login set
		// one.
		assertTrue(redis.ttl(key) > 7000);
		JSONObject second = login(openid);
		assertEquals(first.getLong("uid"), second.getLong("uid"));
		// The same openid reuses the account, but each login issues a fresh token.
		assertNotEquals(first.getString("token"), second.getString("token"));
	}

	@Test
	public void loginByThirdPartAnswersStatusWhenTheDatabaseGivesNothing() throws Exception {
		// %0100d of 0 gives a string of 100 zeros; the service answers status -1 rather than null.
		assertEquals(-1, login(String.format("%0100d", 0)).getInt("status"));
	}

	@Test
	public void lockedUserIsRefusedUntilUnlocked() throws Exception {
		String openid = "openid-" + UUID.randomUUID();
		long uid = login(openid).getLong("uid");
		assertTrue(account.changeUserLockState(GAME, uid, true));
		// Locking also removes the cached user.
		assertFalse(redis.exists("u:" + GAME + ":" + uid));
		JSONObject refused = login(openid);
		assertNotEquals(200, refused.getInt("status"));
		assertTrue(refused.has("msg"));
		assertTrue(account.changeUserLockState(GAME, uid, false));
		assertEquals(200, login(openid).getInt("status"));
	}

	@Test
	public void loginByUidChecksSignAndFallsBackToSql() throws Exception {
		JSONObject user = login();
		long uid = user.getLong("uid"), reqtime = System.currentTimeMillis();
		assertNull(account.loginByUid(GAME, uid, "wrong", reqtime));
		assertEquals(uid, new JSONObject(account.loginByUid(GAME, uid, sign(user, reqtime), reqtime)).getLong("uid"));
		String key = "u:" + GAME + ":" + uid;
		// With the cache key deleted, the user must come from SQL with the same token, and the
		// cache entry is written again.
		redis.del(key);
		JSONObject fromSql = new JSONObject(account.loginByUid(GAME, uid, sign(user, reqtime), reqtime));
		assertEquals(user.getString("token"), fromSql.getString("token"));
		assertNotNull(redis.hget(key, "user"));
	}

	@Test
	public void findUserByUid() throws Exception {
		JSONObject user = login();
		Map<String, Object> found = account.findUserByUid(GAME, user.getLong("uid"));
		assertEquals("nick", found.get("nickname"));
		assertEquals(user.getString("token"), found.get("token"));
	}

	@Test
	public void getUserByOpenId() throws Exception {
		String openid = "openid-" + UUID.randomUUID();
		login(openid);
		assertEquals("head", new JSONObject(account.getUserByOpenId(openid, 1)).getString("head"));
		// Type 2 finds nothing because the user was created with login type 1.
		assertNull(account.getUserByOpenId(openid, 2));
	}

	@Test
	public void getUserByAccount() throws Exception {
		String psw = UUID.randomUUID().toString();
		// The uid of this type 2 user is read back through its random password.
		assertEquals(1, room.excuteupdate("insert into db_account.t_user (type, nickname, psw) values (2, ?, ?)", "acc", psw));
		String uid = new JSONObject(dao.queryUnique("select uid from db_account.t_user where psw=?", psw)).getString("uid");
		assertEquals("acc", new JSONObject(account.getUserByAccount(uid, psw)).getString("nickname"));
		assertNull(account.getUserByAccount(uid, "wrong"));
	}
}
