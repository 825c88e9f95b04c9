/*
 * Handles account logins for a game. A third-party login calls a database procedure that records a
 * fresh token, then caches the user profile in Redis. A uid login reads that cached profile,
 * falling back to the database, and accepts the caller only if its sign matches a hash of uid,
 * game id, token and request time. Lookups by openid or account, and user locking, go straight to
 * SQL, and locking also drops the Redis entry. getUserKey, saveUser, updateUserExpire and
 * getCurRoomInfo are inherited from BaseService.
 */
package com.evdevel.roomgame;

import atg.taglib.json.util.JSONObject;

import com.evdevel.dao.BaseDao;
import com.evdevel.redis.RedisClientTemplate;
import com.evdevel.roomgame.service.interfaces.AccountService;
import com.vallator.server.util.MD5Util;
import com.vallator.server.util.StringUtil;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AccountServiceImp extends BaseService implements AccountService {
	static Logger logger = LoggerFactory.getLogger(AccountServiceImp.class);

	@Autowired
	BaseDao dao;
	@Autowired
	RedisClientTemplate redisTemplate;

	@Override  
	public String loginByThirdPart(int gameid, String openid, String nickname, String head, int sex, String ip, String deviceinfo,
			int type) {
		JSONObject rs  = new JSONObject();
		try {
			// Token is the lowercased MD5Util.MD5 of "gameid.openid.<random UUID>", so each login
			// yields a new token even for the same openid.
			String token = MD5Util.MD5(gameid+"."+openid+"."+UUID.randomUUID().toString()).toLowerCase();
			// The nine placeholders bind in order: openid, nickname, head, type, gameid, ip,
			// token, null, sex. The returned row must carry status and, on success, uid.
			JSONObject loginrs = dao.callFunForJson("db_account.pro_login_openid(?,?,?,?,?,?,?,?,?)", openid,nickname,head,type,gameid,ip,token,null,sex);
			// Any status other than 200 goes back to the caller as the procedure's own row. A null
			// row, from no result or a database error, becomes status -1.
			if(loginrs == null || (loginrs.getInt("status")!=200)){
				logger.error("无法登录"+openid,loginrs);
				if(loginrs == null){
					rs.put("status", -1);
					rs.put("msg", "无法访问数据库");
				}else{
					rs = loginrs;
				}
				return rs.toString();
			}
			// The procedure row is reused as the response, so all its columns reach the client
			// along with status and cur.
			rs = loginrs;
			JSONObject user = new JSONObject();
			long uid = loginrs.getLong("uid");
			user.put("uid", uid);
			user.put("nickname", nickname);
			user.put("head", head);
			user.put("sex", sex);
			user.put("token", token);
			rs.put("status", 200);
			rs.put("cur", getCurRoomInfo(redisTemplate, gameid, uid));
			
			// The cached profile is built from the request's nickname, head and sex, not the
			// database row, and holds the new token that loginByUid later checks.
			saveUser(redisTemplate, gameid, uid, user.toString());
		} catch (Exception e) {
			// Any failure, including a missing uid column, turns the response into status -1; the
			// inner catch covers put itself throwing.
			logger.error(e.getMessage(), e);
			try {
				rs.put("status", -1);
				rs.put("msg", "操作失败");
			} catch (Exception e1) {

			}
		}
		String string = rs.toString();
		LOG.debug(string);
		return string;
	}

	@Override
	public String loginByUid(int gameid, long uid, String sign, long reqtime) {
		try {
			String key = getUserKey(gameid, uid);
			// The profile lives in the "user" field of the per-user hash, and a value that fails
			// to parse is treated like a miss.
			String userstr = redisTemplate.hget(key, "user");
			JSONObject user = null;
			if(!StringUtil.isNullOrEmpty(userstr)){
				try {
					user = new JSONObject(userstr);
				} catch (Exception e) {
					logger.error("json 解析失败",e);
				}
			}
			if(user == null){
				// On a miss the profile comes from the database and is cached only after the sign
				// check passes.
				Map<String,Object> usermap = findUserByUid(gameid, uid);
				user = new JSONObject(usermap);
				if(check(gameid, uid, sign, reqtime, user.getString("token"))){
					saveUser(redisTemplate, gameid, uid, user.toString());
					logger.debug("from sql");
					return user.toString();
				}else{
					logger.info(uid+" 登录验证失败");
					return null;
				}
			}else{
				logger.debug("from redis");
				if(check(gameid, uid, sign, reqtime, user.getString("token"))){
					// A hit that passes the check only refreshes the entry's expiry instead of
					// rewriting it.
					updateUserExpire(redisTemplate, gameid, uid);
					return user.toString();
				}else{
					logger.info(uid+" 登录验证失败");
					return null;
				}
			}
		} catch (Exception e) {
			// Every failure path, whether bad sign, parse error or database error, ends in a null
			// return.
			logger.error("无法登录uid："+uid, e);
		}
		return null;
	}

	public String getUserByOpenId(String openid,int type){
		// Returns only nickname, head and sex of the first matching row as JSON, or null when none
		// matches.
		Map<String, Object> data = dao.findUnique("select nickname,head,sex from db_account.t_user where openid=? and type=?",openid,type);
		return data==null?null:new JSONObject(data).toString();
	}

	public String getUserByAccount(String account,String psw){
		// The account value is matched against the uid column and psw against the stored column,
		// and only type 2 users qualify.
		String sql = "select nickname,head,sex,openid from db_account.t_user where uid=? and psw=? and type=2";
		Map<String, Object> data = dao.findUnique(sql,account,psw);
		return data==null?null:new JSONObject(data).toString();
	}

	@Override
	public boolean check(int gameid,long uid,String sign, long reqtime, String token) {

		// Example: uid 7, gameid 3, token "ab" and reqtime 100 hash the string "73ab100", and the
		// comparison ignores case.
		return MD5Util.MD5(uid+""+gameid+""+token+reqtime).equalsIgnoreCase(sign);
	}

	@Override
	public Map<String, Object> findUserByUid(int gameid,long uid) {
		// A left join from t_account, so an account without a t_user row yields null profile
		// fields but still returns accesstoken as token.
		Map<String, Object> user = dao.findUnique("select t_user.uid,t_user.nickname,t_user.head,t_user.sex,t_account.accesstoken token from db_account.t_account left join db_account.t_user on t_user.uid=t_account.uid where t_account.gameid=?  and t_account.uid=?", gameid,uid);

		return user;
	}

	@Override
	public boolean changeUserLockState(int gameid, long uid, boolean lock) {
		// Locking evicts the cached profile first, so the next loginByUid must reload from the
		// database; unlocking leaves the cache alone.
		if(lock)redisTemplate.del(getUserKey(gameid, uid));
		// Succeeds when at least one t_user row changed, so an unknown uid returns false.
		if(dao.update("update db_account.t_user set lockstate=? where uid=?", lock?1:0,uid)>0){
			return true;
		}
		return false;
	}



}
