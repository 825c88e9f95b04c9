/*
 * Handles the room lifecycle by pairing stored procedures in the db_room schema with room state
 * kept in sharded Redis through the inherited BaseService helpers. Both create paths run inside
 * one Redis callback. They first look for the owner's cached ready room; if there is none, they
 * create the room in the database and then write it to the cache, releasing the database room
 * again if that write fails. Free paths update the database first and touch the cache only after a
 * non-null database reply. Join, exit and info queries go through the cache helpers, while payment
 * and raw SQL go straight to the DAO.
 */
package com.evdevel.roomgame;

import atg.taglib.json.util.JSONObject;

import com.evdevel.dao.BaseDao;
import com.evdevel.redis.ExcuteCallback;
import com.evdevel.redis.RedisClientTemplate;
import com.evdevel.roomgame.service.interfaces.RoomService;
import com.vallator.server.util.MD5Util;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import redis.clients.jedis.ShardedJedis;

public class RoomServiceImp extends BaseService implements RoomService {

	@Autowired
	BaseDao dao;
	@Autowired
	RedisClientTemplate template;

	/**
	 * 创建房间
	 * 
	 * @param uid
	 *            用户id
	 * @param host
	 *            房间服地址
	 * @param port
	 *            房间服端口号
	 * @param roomid
	 *            房号
	 * @return 创建结果json,房主已有未开始的房间时status为665
	 */
	@Override
	public String createRoom(int gameid, final long uid, final String sign, final long reqtime, final int type,
			final String host, final int port, int serverid, final int roomid) {
		// The room number carries its server id in the digits above the last four. Roomid 123456
		// gives 123456 / 10000 = 12, so it is accepted only with serverid 12; together with the 10
		// to 99 range this limits room numbers to 100000 through 999999.
		if (roomid / 10000 != serverid)
			return null;
		if (serverid < 10 || serverid > 99)
			return null;
		// The lookup, the creation and any rollback all share this one callback's connection,
		// which is why the rollback calls the freeRoom overload that takes the jedis.
		String rsp = template.excute(new ExcuteCallback<String>() {
			@Override
			public String doInRedis(ShardedJedis jedis) {
				// An owner who already has a cached ready room for this game and type gets status
				// 665 with that room's number instead of a second room. Null here means there is
				// no such room.
				JSONObject roominfo = getMasterReadyRoom(jedis, gameid, uid, type, null);
				if (roominfo != null) {
					JSONObject rs = new JSONObject();
					try {
						rs.put("status", 665);
						rs.put("msg", "您创建的房间:" + roominfo.getInt("roomid") + "还没开始游戏！");
						rs.put("roomid", roominfo.getInt("roomid"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return rs.toString();
				}
				// This procedure gets null in the fourth slot, where autoCreateRoom's procedure
				// gets the hashed group id. Only status 200 leads to the cache write; any other
				// non-null reply is passed back unchanged.
				JSONObject rsp = dao.callFunForJson("db_room.pro_create_room(?,?,?,?,?,?,?,?,?,?)", roomid, sign, uid,
						null, gameid, type, serverid, host, port, reqtime);
				try {
					if (rsp != null && rsp.getInt("status") == 200) {
						// If the cache write fails, the database room is released again with free
						// reason 7 and null is returned.
						if (saveMasterReadyRoom(jedis, gameid, uid, type, null, rsp, serverid)) {
							return rsp.toString();
						} else {
							freeRoom(jedis, gameid, roomid, 7, false);
							rsp = null;
						}
					}
				} catch (Exception e) {
					// A missing or non-integer status, or an exception while saving, makes the
					// result null.
					rsp = null;
					e.printStackTrace();
				}
				return rsp == null ? null : rsp.toString();
			}
		});
		if (rsp != null) {
			LOG.debug(rsp);
		}
		return rsp;
	}

	/**
	 * 加入房间
	 * 
	 * @param uid
	 *            用户id
	 * @param roomid
	 *            房号
	 */
	@Override
	public String joinRoom(int gameid, long uid, String sign, long reqtime, int roomid) {
		// The BaseService overload works from the template, and its null result passes through as
		// null.
		JSONObject rs = joinRoom(template, gameid, uid, sign, reqtime, roomid);
		String rsp = rs == null ? null : rs.toString();
		if (rsp != null) {
			LOG.debug(rsp);
		}
		return rsp;
	}

	/**
	 * 自动创建房间,房主已有未开始的房间时返回该房间信息
	 */
	@Override
	public String autoCreateRoom(final int roomid, int gameid, final long uid, final String groupid, final int type,
			final String host, final int port, int serverid) {
		// Applies the same server-id and range check as createRoom.
		if (roomid / 10000 != serverid)
			return null;
		if (serverid < 10 || serverid > 99)
			return null;
		String rsp = template.excute(new ExcuteCallback<String>() {
			@Override
			public String doInRedis(ShardedJedis jedis) {
				// Unlike createRoom, an existing ready room for this owner, type and group is
				// returned as its own JSON, with no 665 status added.
				JSONObject roominfo = getMasterReadyRoom(jedis, gameid, uid, type, groupid);
				if (roominfo != null) {
					return roominfo.toString();
				}
				// The group id reaches the database as its lower-case MD5 but reaches the cache
				// helpers unhashed. The request time comes from the local clock because this path
				// has no caller-supplied reqtime.
				JSONObject rsp = dao.callFunForJson("db_room.pro_robotcreate_room(?,?,?,?,?,?,?,?,?)", roomid, uid,
						MD5Util.MD5(groupid).toLowerCase(), gameid, type, serverid, host, port,
						System.currentTimeMillis());
				try {
					if (rsp != null && rsp.getInt("status") == 200) {
						if (saveMasterReadyRoom(jedis, gameid, uid, type, groupid, rsp, serverid)) {
							return rsp.toString();
						} else {
							freeRoom(jedis, gameid, roomid, 7, false);
							rsp = null;
						}
					}
				} catch (Exception e) {
					rsp = null;
					e.printStackTrace();
				}
				return rsp == null ? null : rsp.toString();
			}
		});
		if (rsp != null) {
			LOG.debug(rsp);
		}
		return rsp;
	}

	/**
	 * 释放指定服所有房间
	 */
	@Override
	public boolean freeRooms(int gameid, int serverid) {
		try {
			// The database release runs first, and a false from it is still followed by the cache
			// clean-up. If either step throws, the error is logged and false is returned.
			boolean rsp = dao.callFun("db_room.pro_free_rooms(?)", serverid);
			freeRooms(template, gameid, serverid);
			return rsp;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 释放房间
	 * 
	 * @param roomid
	 *            房间id
	 * @param freetype
	 *            释放原因
	 */
	@Override
	public String freeRoom(int gameid, int roomid, int freetype) {
		return freeRoom(gameid, roomid, freetype, true);
	}

	/**
	 * The cache is cleared only when the procedure returns a reply, so a null database result
	 * leaves any cached room in place.
	 */
	public String freeRoom(int gameid, int roomid, int freetype, boolean updatecache) {
		JSONObject rsp = dao.callFunForJson("db_room.pro_free_room(?,?)", roomid, freetype);
		if (rsp == null)
			return null;
		freeRoom(template, gameid, roomid);
		return rsp.toString();
	}

	/**
	 * Does the same as the template variant but reuses the connection held by an open callback,
	 * which the create paths need when they roll back with reason 7.
	 */
	public String freeRoom(ShardedJedis jedis, int gameid, int roomid, int freetype, boolean updatecache) {
		JSONObject rsp = dao.callFunForJson("db_room.pro_free_room(?,?)", roomid, freetype);
		if (rsp == null)
			return null;
		freeRoom(jedis, gameid, roomid);
		return rsp.toString();
	}

	@Override
	public boolean exitRoom(long uid, int roomid, int gameid) {
		// A null result from the cache helper is reported as false.
		Boolean rs = exitRoom(template, gameid, roomid, uid);
		return rs == null ? false : rs;
	}

	/**
	 * 房间支付
	 * 
	 * @param roomid
	 *            房号
	 * @param serviceid
	 *            支付码
	 */
	@Override
	public String payRoom(int gameid, int roomid, String serviceid) {
		// Payment is a database call only, and nothing here touches the cache.
		JSONObject rsp = dao.callFunForJson("db_room.pro_pay_room(?,?)", roomid, serviceid);
		return rsp == null ? null : rsp.toString();
	}

	/**
	 * 获取房间信息
	 */
	@Override
	public String getRoomInfo(int gameid, int roomid, long uid, boolean unlockifnotexit) {
		JSONObject rsp = getRoomInfo(template, gameid, roomid, uid, unlockifnotexit);
		return rsp == null ? null : rsp.toString();
	}

	/**
	 * 获取当前所在房间信息
	 */
	@Override
	public String getCurRoomInfo(int gameid, long uid) {
		JSONObject rsp = getCurRoomInfo(template, gameid, uid);
		return rsp == null ? null : rsp.toString();
	}

	@Override
	public int excuteupdate(String sql, Object... args) {
		// Runs caller-supplied SQL straight through the DAO and returns whatever count the DAO
		// reports.
		return dao.update(sql, args);
	}

	@Override
	public int[] batchUpdate(String sql, List<Object[]> args) {
		// Each Object[] in args is one parameter set for the same statement.
		return dao.batchUpdate(sql, args);
	}

}
