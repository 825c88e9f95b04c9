/*
 * Room operations for a game server: create, join, leave, pay for and free rooms, read room state,
 * and run raw SQL updates. Answers are JSON carrying a status, where 200 means success. Signed
 * calls take uid, sign and request time.
 */
package com.evdevel.roomgame.service.interfaces;

import java.util.List;

public interface RoomService {

	public String createRoom(int gameid, long uid, String sign, long reqtime, int type, String host, int port,
			int serverid, int roomid);

	public String joinRoom(int gameid, long uid, String sign, long reqtime, int roomid);

	public String autoCreateRoom(int roomid, int gameid, long uid, String groupid, int type, String host, int port,
			int serverid);

	public boolean freeRooms(int gameid, int serverid);

	public String freeRoom(int gameid, int roomid, int freetype);

	public boolean exitRoom(long uid, int roomid, int gameid);

	public String payRoom(int gameid, int roomid, String serviceid);

	public String getRoomInfo(int gameid, int roomid, long uid, boolean unlockifnotexit);

	public String getCurRoomInfo(int gameid, long uid);

	public int excuteupdate(String sql, Object... args);

	public int[] batchUpdate(String sql, List<Object[]> args);
}
