/*
 * Keeps static state shared by every test class: services are looked up once, and nextRoomid hands
 * out ids from SERVER * 10000 + 1, which is 420001. Helpers sign requests the same way for every
 * test and read status from JSON answers.
 */
package com.evdevel.roomgame;

import atg.taglib.json.util.JSONObject;

import com.evdevel.roomgame.service.interfaces.AccountService;
import com.evdevel.roomgame.service.interfaces.DaoService;
import com.evdevel.roomgame.service.interfaces.RoomService;
import com.vallator.server.util.Config;
import com.vallator.server.util.MD5Util;

import java.util.UUID;

import org.junit.BeforeClass;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

import redis.clients.jedis.Jedis;

/**
 * Starts the program once through Main and reaches its services as a caller does, over RMI.
 */
public abstract class StartedProgram {
	static final int GAME = 1, SERVER = 42;
	static AccountService account;
	static RoomService room;
	static DaoService dao;
	static Jedis redis;
	static int nextRoomid = SERVER * 10000 + 1;

	@BeforeClass
	public static void start() {
		// The statics outlive one test class, so later classes reuse the running program instead
		// of starting Main again.
		if (account != null)
			return;
		Main.main(new String[0]);
		account = service("accountService", AccountService.class);
		room = service("roomService", RoomService.class);
		dao = service("daoService", DaoService.class);
		redis = new Jedis(Config.getProperty("redis.host"), Config.getInt("redis.port", 6379));
		// A direct Jedis connection lets tests read and change the keys the services write.
		redis.auth(Config.getProperty("redis.password"));
		// rooms of earlier runs hold room ids
		room.freeRooms(GAME, SERVER);
	}

	static <T> T service(String name, Class<T> type) {
		RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
		proxy.setServiceUrl("rmi://localhost:" + Config.getInt("rmi.port", 1099) + "/" + name);
		proxy.setServiceInterface(type);
		// afterPropertiesSet must run before getObject, because it builds the proxy.
		proxy.afterPropertiesSet();
		return type.cast(proxy.getObject());
	}

	static JSONObject login(String openid) throws Exception {
		// Nickname nick and head head are fixed, and later tests assert on them.
		return new JSONObject(account.loginByThirdPart(GAME, openid, "nick", "head", 1, "localhost", null, 1));
	}

	static JSONObject login() throws Exception {
		return login("openid-" + UUID.randomUUID());
	}

	static String sign(JSONObject user, long reqtime) throws Exception {
		// The sign is the uppercase MD5 of uid, game, token and request time joined with no
		// separator. For uid 7, game 1, token t and time 100, the input is 71t100.
		return MD5Util.MD5(user.getLong("uid") + "" + GAME + user.getString("token") + reqtime);
	}

	static String createRoom(JSONObject owner, int type, int roomid) throws Exception {
		long reqtime = System.currentTimeMillis();
		return room.createRoom(GAME, owner.getLong("uid"), sign(owner, reqtime), reqtime, type, "localhost", 9000,
				SERVER, roomid);
	}

	static String joinRoom(JSONObject user, int roomid) throws Exception {
		long reqtime = System.currentTimeMillis();
		return room.joinRoom(GAME, user.getLong("uid"), sign(user, reqtime), reqtime, roomid);
	}

	static int status(String rsp) throws Exception {
		return new JSONObject(rsp).getInt("status");
	}
}
