/*
 * Drives the room service over RMI for one game and server, checking answers by status code. Room
 * state is read straight from the Redis hash ROOMS, where field i:roomid holds room info and
 * p:roomid holds a JSON list of player uids.
 */
package com.evdevel.roomgame;

import static org.junit.Assert.*;

import atg.taglib.json.util.JSONObject;

import org.junit.Test;

public class RoomServiceTest extends StartedProgram {
	/**
	 * With GAME 1 and SERVER 42 the hash key is r:1:42.
	 */
	static final String ROOMS = "r:" + GAME + ":" + SERVER;

	@Test
	public void createRoomAnswersTheRoomThen665() throws Exception {
		JSONObject owner = login();
		int roomid = nextRoomid++;
		JSONObject created = new JSONObject(createRoom(owner, 1, roomid));
		assertEquals(200, created.getInt("status"));
		assertEquals(owner.getLong("uid"), created.getLong("master"));
		assertEquals(2, created.getInt("maxplayer"));
		assertNotNull(redis.hget(ROOMS, "i:" + roomid));
		JSONObject again = new JSONObject(createRoom(owner, 1, nextRoomid++));
		// A second create by the same owner answers 665 with the id of the room the owner already
		// holds.
		assertEquals(665, again.getInt("status"));
		assertEquals(roomid, again.getInt("roomid"));
	}

	@Test
	public void createRoomRefusals() throws Exception {
		JSONObject owner = login();
		// Room id 130001 lies outside the 420001-onward block used for server 42; the service
		// answers null rather than a status.
		assertNull(createRoom(owner, 1, 130001));
		long reqtime = System.currentTimeMillis();
		assertEquals(401, status(room.createRoom(GAME, owner.getLong("uid"), "wrong", reqtime, 1, "localhost", 9000,
				SERVER, nextRoomid++)));
	}

	@Test
	public void joinRoomAnswers() throws Exception {
		int roomid = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		JSONObject a = login();
		assertEquals(200, status(joinRoom(a, roomid)));
		// The list holds the joiner only, not the master, as an array of uid strings.
		assertEquals("[\"" + a.getLong("uid") + "\"]", redis.hget(ROOMS, "p:" + roomid));
		// A repeat join is accepted and takes no second place, since the next user still fits into
		// the two places of a type 1 room.
		assertEquals(200, status(joinRoom(a, roomid)));
		assertEquals(200, status(joinRoom(login(), roomid)));
		// Both places are taken, so a further user gets 609. 609 also refuses a user who is
		// already in another room.
		assertEquals(609, status(joinRoom(login(), roomid)));
		int other = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		assertEquals(609, status(joinRoom(a, other)));
		assertEquals(606, status(joinRoom(login(), SERVER * 10000 + 9999)));
	}

	@Test
	public void joinRoomGivesNullWhileAnotherHoldsTheLock() throws Exception {
		int roomid = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		JSONObject user = login();
		String lock = "lk:" + GAME + ":" + roomid;
		// While lk:game:roomid is held under another value, joinRoom answers null and leaves that
		// value alone; once the key is deleted, the join succeeds and removes its own lock.
		redis.setex(lock, 30, "other");
		assertNull(joinRoom(user, roomid));
		assertEquals("other", redis.get(lock));
		redis.del(lock);
		assertEquals(200, status(joinRoom(user, roomid)));
		assertFalse(redis.exists(lock));
	}

	@Test
	public void autoCreateRoomGivesBackTheUnfilledRoom() throws Exception {
		long uid = login().getLong("uid");
		int roomid = nextRoomid++;
		assertEquals(200, status(room.autoCreateRoom(roomid, GAME, uid, "group", 2, "localhost", 9000, SERVER)));
		JSONObject again = new JSONObject(room.autoCreateRoom(nextRoomid++, GAME, uid, "group", 2, "localhost", 9000, SERVER));
		// A second call for the same uid and group answers 100 with the unfilled room's id instead
		// of a new room.
		assertEquals(100, again.getInt("status"));
		assertEquals(roomid, again.getInt("roomid"));
	}

	@Test
	public void createAndAutoCreateGiveNullWhenRedisRefusesTheRoom() throws Exception {
		JSONObject owner = login();
		int roomid = nextRoomid++;
		// A maxmemory of 1 makes Redis reject the room's writes. The finally block restores 0,
		// which means no limit, so the same id can then be created.
		redis.configSet("maxmemory", "1");
		try {
			assertNull(createRoom(owner, 1, roomid));
			assertNull(room.autoCreateRoom(roomid, GAME, owner.getLong("uid"), "group", 2, "localhost", 9000, SERVER));
		} finally {
			redis.configSet("maxmemory", "0");
		}
		assertEquals(200, status(createRoom(owner, 1, roomid)));
	}

	@Test
	public void exitRoomOnce() throws Exception {
		int roomid = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		JSONObject user = login();
		joinRoom(user, roomid);
		assertTrue(room.exitRoom(user.getLong("uid"), roomid, GAME));
		assertEquals("[]", redis.hget(ROOMS, "p:" + roomid));
		// The second exit answers false because the uid is no longer listed.
		assertFalse(room.exitRoom(user.getLong("uid"), roomid, GAME));
	}

	@Test
	public void roomInfoUntilFreeRoom() throws Exception {
		int roomid = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		JSONObject user = login();
		joinRoom(user, roomid);
		assertEquals(roomid, new JSONObject(room.getRoomInfo(GAME, roomid, user.getLong("uid"), false)).getInt("roomid"));
		JSONObject cur = new JSONObject(room.getCurRoomInfo(GAME, user.getLong("uid")));
		assertEquals("localhost:9000:" + SERVER, cur.getString("host") + ":" + cur.getInt("port") + ":" + cur.getString("serverid"));
		assertEquals(200, status(room.freeRoom(GAME, roomid, 1)));
		assertNull(room.getRoomInfo(GAME, roomid, user.getLong("uid"), false));
		assertNull(room.getCurRoomInfo(GAME, user.getLong("uid")));
	}

	@Test
	public void freeRoomsFreesEveryRoomOfTheServer() throws Exception {
		int roomid = new JSONObject(createRoom(login(), 1, nextRoomid++)).getInt("roomid");
		assertTrue(room.freeRooms(GAME, SERVER));
		assertNull(redis.hget(ROOMS, "i:" + roomid));
		// After freeRooms the same id can be created again.
		assertEquals(200, status(createRoom(login(), 1, roomid)));
	}

	@Test
	public void payRoomOnceWithItsServiceid() throws Exception {
		JSONObject created = new JSONObject(createRoom(login(), 1, nextRoomid++));
		int roomid = created.getInt("roomid");
		// A wrong serviceid fails, the room's own serviceid succeeds once, and a repeat payment
		// fails.
		assertNotEquals(200, status(room.payRoom(GAME, roomid, "0")));
		assertEquals(200, status(room.payRoom(GAME, roomid, created.getString("serviceid"))));
		assertNotEquals(200, status(room.payRoom(GAME, roomid, created.getString("serviceid"))));
	}
}
