/*
 * Checks over RMI that Main registers the three services, and that the DAO answers stored-function
 * calls and queries as JSON, with null for an empty result. Inserts go through the room service's
 * update methods.
 */
package com.evdevel.roomgame;

import static org.junit.Assert.*;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import com.vallator.server.util.Config;

public class DaoServiceTest extends StartedProgram {

	@Test
	public void startServesTheThreeServices() throws Exception {
		// Lists the RMI registry at the configured port, which defaults to 1099.
		assertTrue(Arrays.asList(LocateRegistry.getRegistry("localhost", Config.getInt("rmi.port", 1099)).list())
				.containsAll(Arrays.asList("accountService", "roomService", "daoService")));
	}

	@Test
	public void callProfunAnswersTheFirstRow() throws Exception {
		JSONObject owner = login();
		// A fresh id from the shared counter keeps rooms of different tests apart.
		int roomid = nextRoomid++;
		long reqtime = System.currentTimeMillis();
		String call = "db_room.pro_create_room(?,?,?,?,?,?,?,?,?,?)";
		// Arguments are roomid, sign, uid, null, game, type 3, server, host, port and reqtime;
		// type 3 answers a maxplayer of 4.
		JSONObject made = new JSONObject(dao.callProfun(call, roomid, sign(owner, reqtime), owner.getLong("uid"), null,
				GAME, 3, SERVER, "localhost", 9000, reqtime));
		assertEquals(200, made.getInt("status"));
		assertEquals(4, made.getInt("maxplayer"));
		// Creating the same room id a second time answers status 409.
		assertEquals(409, status(dao.callProfun(call, roomid, sign(owner, reqtime), owner.getLong("uid"), null, GAME, 3,
				SERVER, "localhost", 9000, reqtime)));
		// No row comes back for server 99, so callProfun answers null.
		assertNull(dao.callProfun("db_room.pro_free_rooms(?)", 99));
	}

	@Test
	public void excuteupdateAndQueryUnique() throws Exception {
		String psw = UUID.randomUUID().toString();
		assertEquals(1, room.excuteupdate("insert into db_account.t_user (type, nickname, psw) values (2, ?, ?)", "one", psw));
		assertEquals("one", new JSONObject(dao.queryUnique("select nickname from db_account.t_user where psw=?", psw)).getString("nickname"));
		assertNull(dao.queryUnique("select nickname from db_account.t_user where psw=?", "none"));
	}

	@Test
	public void batchUpdateAndQueryList() throws Exception {
		String psw = UUID.randomUUID().toString();
		int[] counts = room.batchUpdate("insert into db_account.t_user (type, nickname, psw) values (2, ?, ?)",
				Arrays.asList(new Object[] { "a", psw }, new Object[] { "b", psw }));
		assertEquals(2, counts.length);
		// Ordering by uid puts the later insert, b, at index 1.
		JSONArray rows = new JSONArray(dao.queryList("select nickname from db_account.t_user where psw=? order by uid", psw));
		assertEquals("b", rows.getJSONObject(1).getString("nickname"));
		assertEquals(2, rows.size());
	}
}
