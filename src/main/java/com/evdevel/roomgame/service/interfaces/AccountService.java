/*
 * Account operations for remote callers, answered mostly as JSON text. Third-party login answers
 * status, uid and token, and a uid login with a bad sign answers null.
 */
package com.evdevel.roomgame.service.interfaces;

import java.util.Map;

public interface AccountService {

	public String loginByThirdPart(int gameid, String openid, String nickname, String head, int sex, String ip,
			String deviceinfo, int type);

	public String loginByUid(int gameid, long uid, String sign, long reqtime);

	public String getUserByOpenId(String openid, int type);

	public String getUserByAccount(String account, String psw);

	public boolean check(int gameid, long uid, String sign, long reqtime, String token);

	public Map<String, Object> findUserByUid(int gameid, long uid);

	public boolean changeUserLockState(int gameid, long uid, boolean lock);
}
