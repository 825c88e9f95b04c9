/*
 * Keeps room-game state in Redis through a sharded Jedis client. Per-user hashes (u:gameid:uid)
 * hold the cached user info, the current room as "roomid/serviceid", and an owner's not-yet-full
 * room for each service type. Per-server hashes (r:gameid:serverid) hold each room's info JSON
 * under i:roomid and its player-id JSON array under p:roomid. The server id comes from a room id's
 * leading digits. Join and exit rewrite the player array while holding a RedisLock on
 * lk:gameid:roomid. Methods taking a RedisClientTemplate run their work in an ExcuteCallback,
 * while the ShardedJedis overloads use a connection the caller already holds.
 */
package com.evdevel.roomgame;

import atg.taglib.json.util.JSONArray;
import atg.taglib.json.util.JSONObject;

import com.evdevel.redis.ExcuteCallback;
import com.evdevel.redis.RedisClientTemplate;
import com.evdevel.redis.RedisLock;
import com.vallator.server.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ShardedJedis;

public class BaseService {
	static Logger LOG = LoggerFactory.getLogger(BaseService.class);

	/** 用户信息缓存保存时间(秒) */
	static final int USER_INFO_TIMEOUT = 7200;

	// 用户数据：[游戏id:用户id]
	// 房间数据：[游戏id:服务器id]
	// 房间锁：[游戏id:房间号]
	protected String getUserKey(Object gameid, Object uid) {
		// For example, gameid 3 and uid 42 give "u:3:42". The fields "user" and "curroom" and the
		// cr:* fields all live in this one hash, so they share its expiry.
		return  "u:" + gameid + ":" + uid;
	}

	protected String getServerRoomKey(Object gameid, Object serverid) {
		return "r:" + gameid +":" + serverid;
	}

	protected String getRoomInfoKey(Object roomid) {
		return "i:" + roomid;
	}

	protected String getRoomPlayerKey(Object roomid) {
		return "p:" + roomid;
	}

	protected String getRoomLockKey(Object gameid, Object rid) {
		return "lk:" + gameid+":" + rid;
	}

	/**
	 * The result is a field name inside the user hash, not a key of its own. Service type 5 with
	 * null or empty params gives "cr:5", and params "abc" gives "cr:5:abc". An owner therefore
	 * keeps at most one pending room per service type and params pair.
	 */
	protected String getMasterReadyRoomKey(String gid, int mid) {
		if (StringUtil.isNullOrEmpty(gid))
			return "cr:" + mid;

		return "cr:" + mid + ":" + gid;
	}

	/**
	 * 保存用户信息到缓存
	 */
	protected void saveUser(RedisClientTemplate template, final int gameid, final long uid,final String userinfo) {
		// Writes the "user" field and then resets the TTL of the whole user hash to 7200 seconds.
		// Because of that, "curroom" and the cr:* fields expire together with the user info.
		template.excute(new ExcuteCallback<Void>() {
			@Override
			public Void doInRedis(ShardedJedis jedis) {
				String key =  getUserKey(gameid, uid);
				jedis.hset(key, "user", userinfo);
				jedis.expire(key, USER_INFO_TIMEOUT);

				return null;
			}
		});
	}

	/**
	 * 延长用户缓存会话时间 
	 * @param gameid 游戏id
	 * @param uid 用户 id
	 */
	protected void updateUserExpire(RedisClientTemplate template, int gameid, long uid) {
		String key = getUserKey(gameid, uid);
		// This only refreshes the TTL. Redis ignores EXPIRE on a key that does not exist, so
		// nothing is created for a user who has no cached hash.
		template.expire(key, USER_INFO_TIMEOUT);
	}


	/**
	 * 获取未满房间
	 * 
	 */
	protected JSONObject getMasterReadyRoom(ShardedJedis jedis, int gameid, long uid, int servicetypeid,
			String params) {
		// Returns the owner's pending room only when it is recorded, its info still exists, uid is
		// still the master and it has free seats. Otherwise it returns null.
		String roomkey = getMasterReadyRoomKey(params, servicetypeid);
		String userkey = getUserKey(gameid, uid);

		// 取得房间id
		String roomid = jedis.hget(userkey, roomkey);
		if (StringUtil.isNullOrEmpty(roomid))
			return null;

		// 测试房间是否存在,以及是否满房
		String serverid = roomid.substring(0, 2);
		String serverroomkey = getServerRoomKey(gameid, serverid);
		JSONObject rs = getRoomInfoByRoomId(jedis, serverroomkey, roomid);
		if (rs == null) {
			return null;
		}

		try {
			// If another user is now master, null is returned but the user's cr field is left in
			// place.
			if (rs.getLong("master") != uid) {
				return null;
			}

			int max = rs.getInt("maxplayer");

			int curplayercount = 0;
			JSONArray players = getRoomPlayer(jedis, serverroomkey, getRoomPlayerKey(rs.get("roomid")));
			if (players != null) {
				curplayercount = players.size();
			}

			// A full room is removed from the owner's hash so that later calls stop offering it.
			if (curplayercount >= max && jedis.hdel(userkey, roomkey) != null) {
				LOG.debug("房间已满人，移除旧房间" + roomid);
				return null;
			}

			// Status 100, a default playercount equal to maxplayer, and the live count are added
			// to the returned object. If an exception occurs in this block, it is printed and the
			// partly filled object is still returned.
			rs.put("status", 100);
			
			if(!rs.has("playercount"))
				rs.put("playercount", rs.getInt("maxplayer"));
			
			rs.put("curplayercount", curplayercount);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LOG.debug(rs.toString());
		return rs;
	}

	/**
	 * 保存房主未填满房
	 *
	 */
	protected boolean saveMasterReadyRoom(ShardedJedis jedis, int gameid, long uid, int servicetypeid, String params,
			JSONObject roominfo, int serverid) {
		// Steps run in this order. First the room id is recorded under the owner, then the room's
		// old player list is cleared so it starts empty, then the info is written. If the info
		// write yields null, the owner record is removed again so it never points at a room with
		// no info. Any exception gives false.
		try {
			// 取得 key
			String roomkey = getMasterReadyRoomKey(params, servicetypeid);
			String userkey = getUserKey(gameid, uid);
			String roomid = roominfo.getString("roomid");
			// 保存房间
			if (jedis.hset(userkey, roomkey, roomid) == null) {
				return false;
			}

			// 重置未满房间玩家数据
			String serverroomkey = getServerRoomKey(gameid, serverid);
			String roomplayer = getRoomPlayerKey(roomid);
			LOG.debug("reset room player " + roomplayer);
			jedis.hdel(serverroomkey, roomplayer);

			// 保存房间数据到服
			if (jedis.hset(serverroomkey, getRoomInfoKey(roomid), roominfo.toString()) == null) {
				// 未满房间保存失败，删除房主在线记录
				jedis.hdel(userkey, roomkey);
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 根据房间id获取房间信息
	 * 
	 * @param template
	 * @param serverroomkey
	 *            房间保存路径
	 * @param roomid
	 *            房间号
	 * @return
	 */
	protected JSONObject getRoomInfoByRoomId(RedisClientTemplate template, final String serverroomkey, final String roomid) {
		JSONObject rs = null;
		// Reads through the template instead of a held connection. A missing or empty value
		// returns null, and JSON that fails to parse is printed and also returns null.
		String rsp = template.hget(serverroomkey, getRoomInfoKey(roomid));
		if (StringUtil.isNullOrEmpty(rsp)) {
			return null;
		}

		try {
			rs = new JSONObject(rsp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rs;
	}

	/**
	 * 
	 * @param jedis
	 * @param serverroomkey
	 *            房间存储路径
	 * @param roomplayerKey
	 *            房间用戶保存key
	 * @return
	 */
	protected JSONArray getRoomPlayer(ShardedJedis jedis, String serverroomkey, String roomplayerKey) {
		JSONArray players;
		String data = jedis.hget(serverroomkey, roomplayerKey);
		try {
			// A missing, empty or unparsable field becomes an empty array, so callers get a
			// non-null array and can call contains or size without checks.
			players = new JSONArray(StringUtil.isNullOrEmpty(data) ? "[]" : data);
		} catch (Exception e) {
			e.printStackTrace();
			players = new JSONArray();
		}

		return players;
	}

	/**
	 * 根据房间id获取房间信息
	 * 
	 * @param jedis
	 * @param serverroomkey
	 *            房间保存路径
	 * @param roomid
	 *            房间号
	 * @return
	 */
	protected JSONObject getRoomInfoByRoomId(ShardedJedis jedis, String serverroomkey, String roomid) {
		// Same lookup as the template overload, but on the caller's connection. Any failure,
		// including a read error, returns null.
		try {
			String rsp = jedis.hget(serverroomkey, getRoomInfoKey(roomid));
			if (StringUtil.isNullOrEmpty(rsp)) {
				return null;
			}

			return new JSONObject(rsp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Result codes: 200 when the user ends up listed in the requested room, 609 when still in
	 * another room or when the requested room is full, 606 when the room has no info. It returns
	 * null when the lock is not acquired, when the write yields null, or on an exception.
	 */
	protected JSONObject joinRoom(RedisClientTemplate template, final int gameid,final long uid,final String sign,final long reqtime, final int roomid) {
		return template.excute(new ExcuteCallback<JSONObject>() {
			@Override
			public JSONObject doInRedis(ShardedJedis jedis) {
				try {
					String userkey = getUserKey(gameid, uid);

					// 判断是否已在房间
					String uidstr = uid + "";

					String curroomid_serviceid =  jedis.hget(userkey, "curroom");
					if (curroomid_serviceid != null) {
						// For example, "123456/7" gives room "123456" and service "7". A value
						// without "/" leaves serviceid null, so the equals check fails and the
						// entry is treated as stale.
						String[] data = curroomid_serviceid.split("/");
						String curroomid = data[0];
						String serviceid = null;
						if(data.length >1)
							serviceid = data[1];

						// 检测房间是否正常
						String serverroomkey = getServerRoomKey(gameid, curroomid.substring(0, 2));
						JSONObject oldroominfo = getRoomInfoByRoomId(jedis, 
								serverroomkey,
								 curroomid);
						// Matching serviceid tells a live room apart from a room id later reused
						// by a different service instance. A mismatch falls through to deleting
						// "curroom".
						if (oldroominfo != null && oldroominfo.getString("serviceid").equals(serviceid)) {
							JSONArray players = getRoomPlayer(jedis, serverroomkey,
									getRoomPlayerKey(curroomid));

							boolean isin = players.contains(uidstr);
							// A user still listed in a different room is refused with that room's
							// id. A user listed in the requested room gets 200 with no writes. An
							// unlisted user falls through, and the stale "curroom" is dropped.
							if (!curroomid
									.equals(roomid+"")){
								// 锁定旧房间
								LOG.debug(uid + "锁定旧房间" + curroomid);
								// 仍在旧房间，不能加入其它房间
								if (isin) {
									LOG.debug(uid + "已在房间" + curroomid);
									JSONObject rs = new JSONObject();
									rs.put("status", 609);
									rs.put("msg", "您已在房间" + curroomid);
									rs.put("roomid", curroomid);
									return rs;
								}

								LOG.debug(uid + "不在定旧房间" + curroomid);
							}

							// 返回旧房间
							if (isin) {
								LOG.debug(uid + "返回房间" + curroomid);
								JSONObject rs = new JSONObject();
								rs.put("status", 200);
								rs.put("msg", "成功");
								return rs;
							}

							LOG.debug(uid + "返回房间" + curroomid + " 但不在房间，尝试加入房间");
						}

						// 旧房间异常，移除房间数据
						jedis.hdel(userkey, "curroom");

					}

					 // From here on, any old "curroom" entry is either valid for this room or has
					 // been removed, and the requested room is checked.
					 String curroomid = roomid+"";
					 
					 // 检测房间是否正常
						String serverroomkey = getServerRoomKey(gameid, curroomid.substring(0, 2));
						JSONObject curroominfo = getRoomInfoByRoomId(jedis, serverroomkey, curroomid);
						if(curroominfo != null){
							// This value is stored as "curroom" only after a successful join, in
							// the same "roomid/serviceid" form parsed above.
							String joinroomid_serviceid = roomid + "/"
									+ curroominfo.getString("serviceid");
						String roomplayerKey = getRoomPlayerKey(roomid);
						String roomlockKey = getRoomLockKey(gameid, roomid);
						RedisLock lock = new RedisLock(jedis, roomlockKey);
						try {
							// On failure to lock, the method returns null instead of a status, and
							// the finally block still runs unlock.
							if (!lock.lock())
								return null;

							// 加入到新房间
							JSONArray players = getRoomPlayer(jedis, serverroomkey,
									roomplayerKey);
							// 已在房间
							if (players.contains(uidstr)) {
								// A user already in the array only gets "curroom" refreshed, so a
								// retried join does not add a duplicate entry.
								jedis.hset(userkey, "curroom", joinroomid_serviceid);
								LOG.debug(uid + "加入房间" + curroomid + players);

								JSONObject rs = new JSONObject();
								rs.put("status", 200);
								rs.put("msg", "成功");

								return rs;
							}else {
								// For example, maxplayer 4 with 3 players admits a fourth. With 4
								// players it gives 609. The array is written back before "curroom"
								// is set.
								if (players.size() < curroominfo.getInt("maxplayer")) {
									// 加入房间成功
									players.add(uidstr);
									if (jedis.hset(serverroomkey,
											roomplayerKey, players.toString()) != null) {
										jedis.hset(userkey, "curroom", joinroomid_serviceid);
										LOG.debug(uid + "加入房间" + curroomid
												+ players);
										JSONObject rs = new JSONObject();
										rs.put("status", 200);
										rs.put("msg", "成功");
										return rs;
									}
								} else {
									// 房间已满员
									LOG.error(uid + "加入房间" + curroomid + "失败，房间已满人");
									JSONObject rs = new JSONObject();
									rs.put("status", 609);
									rs.put("msg", "加入房间" + curroomid + "失败，房间已满人");
									return rs;
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							lock.unlock();
						}
					}else {
						// 加入房间失败
						LOG.error(uid + "加入房间" + curroomid + "失败，房间不存在或已解散");
						// Missing room info means the room was freed or never saved.
						JSONObject rs = new JSONObject();
						rs.put("status", 606);
						rs.put("msg", "房间" + curroomid + "不存在或已解散");
						return rs;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
				
			}
		});
	}

	/**
	 * 退出房间
	 * @param gameid
	 * @param roomid
	 * @param uid
	 * @return
	 */
	protected Boolean exitRoom(RedisClientTemplate template, final int gameid,final int roomid,final long uid) {
		// Under the room lock, removes uid from the player array and writes it back, and only then
		// clears "curroom". It returns true only when uid was listed and the write returned
		// non-null. It returns false when uid was not listed, the lock was not acquired, or an
		// error occurred.
		return template.excute(new ExcuteCallback<Boolean>() {
			@Override
			public Boolean doInRedis(ShardedJedis jedis) {
				String userkey = getUserKey(gameid, uid);
				// 锁定房间
				String lockKey = getRoomLockKey(gameid, roomid);

				// 房间存储路径
				String serverroomkey = getServerRoomKey(gameid, roomid / 10000);
				
				// The server key above uses roomid / 10000. For example, 123456 gives 12, which is
				// the same as the two-character prefix used by the string-based lookups when room
				// ids have six digits.
				String roomplayerKey = getRoomPlayerKey(roomid);

				RedisLock lock = new RedisLock(jedis, lockKey);
				try {
					if (lock.lock()) {
						JSONArray players = getRoomPlayer(jedis,
								serverroomkey, roomplayerKey);
						// 从房间玩家中移除
						String uidstr = uid + "";
						if (players.remove(uidstr)) {
							if (jedis.hset(serverroomkey, roomplayerKey,
									players.toString()) != null) {
								// 移除当前房间
								 jedis.hdel(userkey,"curroom");
								LOG.debug(uid + "退出房间" + roomid + " " +players);

								return true;
							}
						}
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
				return false;
			}
		});
	}

	/**
	 * 获取房间信息
	 */
	protected JSONObject getRoomInfo(final RedisClientTemplate template, final int gameid,final int roomid, long uid, boolean unlockifnotexit) {
		// When the room info is gone and the flag is set, exitRoom is called so the user's entry
		// and "curroom" for that room are cleared. The returned value is still null.
		JSONObject rs = getRoomInfoByRoomId(template,
				getServerRoomKey(gameid, roomid / 10000), 
				roomid + "");

		if (rs == null && unlockifnotexit) {
			// 不存的房间,解锁
			exitRoom(template, gameid, roomid, uid);
		}
		return rs;
	}

	/**
	 * 解散全部房相关数据（1、房间数据，2、玩家参加的房间数据）
	 * @param template
	 * @param gameid
	 * @param serverid
	 */
	protected void freeRooms(RedisClientTemplate template, final int gameid,final int serverid) {
		
		template.excute(new ExcuteCallback<Boolean>() {
			@Override
			public Boolean doInRedis(ShardedJedis jedis) {
				// Deletes the whole server hash, meaning every room's info and player list on that
				// server. Users' "curroom" fields stay in place, and later lookups treat them as
				// stale because the info is missing.
				if (jedis.del(getServerRoomKey(gameid, serverid)) != null) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 解散房间相关数据（1、房间数据，2、玩家参加的房间数据）
	 * @param template
	 * @param gameid
	 * @param roomid
	 */
	protected void freeRoom(RedisClientTemplate template, final int gameid, final int roomid) {
		template.excute(new ExcuteCallback<Boolean>() {
			@Override
			public Boolean doInRedis(ShardedJedis jedis) {
				String roomkey = getServerRoomKey(gameid, roomid / 10000);
				// A single HDEL removes both the info and the player fields. rs is the number of
				// fields removed.
				Long rs = jedis.hdel(roomkey,
						getRoomInfoKey(roomid),
						getRoomPlayerKey(roomid));
				LOG.debug("free " + roomid + "=" + rs);
				if (rs != null) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * 解散房间相关数据（1、房间数据，2、玩家参加的房间数据）
	 * @param jedis
	 * @param gameid
	 * @param roomid
	 * @return
	 */
	protected boolean freeRoom(ShardedJedis jedis, int gameid, final int roomid) {
		// Same removal as the template version, but on the caller's connection, so it can be
		// combined with other steps on that connection.
		String roomkey = getServerRoomKey(gameid, roomid / 10000);
		Long rs = jedis.hdel(roomkey, 
				getRoomInfoKey(roomid),
				getRoomPlayerKey(roomid));
		LOG.debug("free " +roomid + "=" + rs);
		if (rs != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns only serverid, roomid, host and port of the user's current room. It returns null
	 * when there is no "curroom", the room info is missing, the service id differs, or an error
	 * occurs.
	 */
	public JSONObject getCurRoomInfo(final RedisClientTemplate template,final int gameid,final long uid) {
		return template.excute(new ExcuteCallback<JSONObject>() {
			@Override
			public JSONObject doInRedis(ShardedJedis jedis) {
				try {
					String userkey =getUserKey(gameid, uid);
					// 判断是否已在房间
					String curroomid_serviceid =  jedis.hget(userkey, "curroom");
					if (curroomid_serviceid == null)
						return null;
					
					String[] data = curroomid_serviceid.split("/");
					String curroomid = data[0];
					String serviceid = null;
					if(data.length > 1)
						serviceid = data[1];
					LOG.debug(uid + "已在房间" +curroomid_serviceid);
					
					
					
					// 检测房间是否正常
					JSONObject oldroominfo = getRoomInfoByRoomId(jedis,
							getServerRoomKey(gameid, curroomid.substring(0, 2)),
							curroomid);
					if (oldroominfo != null && oldroominfo.getString("serviceid").equals(serviceid)) {
						
						JSONObject rs = new JSONObject();
						rs.put("serverid", oldroominfo.getString("serverid"));
						rs.put("roomid", oldroominfo.getInt("roomid"));
						rs.put("host", oldroominfo.getString("host"));
						rs.put("port", oldroominfo.getInt("port"));
						
						LOG.debug(rs.toString());
						return rs;
					}
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
				
				return null;
			}
		});
	}

}
