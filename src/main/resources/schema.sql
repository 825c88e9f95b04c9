-- Databases, tables and stored procedures of the room game service (MariaDB). Can be loaded again.
CREATE DATABASE IF NOT EXISTS db_account DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS db_room DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS db_account.t_user (
	uid BIGINT AUTO_INCREMENT PRIMARY KEY,
	openid VARCHAR(64),
	type INT NOT NULL DEFAULT 0,
	nickname VARCHAR(64),
	head VARCHAR(255),
	sex INT NOT NULL DEFAULT 0,
	psw VARCHAR(64),
	lockstate TINYINT NOT NULL DEFAULT 0,
	UNIQUE KEY (openid, type)
);

-- one token for each user and game
CREATE TABLE IF NOT EXISTS db_account.t_account (
	uid BIGINT NOT NULL,
	gameid INT NOT NULL,
	accesstoken VARCHAR(64),
	PRIMARY KEY (uid, gameid)
);

CREATE TABLE IF NOT EXISTS db_room.t_room_type (
	gameid INT NOT NULL,
	type INT NOT NULL,
	maxplayer INT NOT NULL,
	PRIMARY KEY (gameid, type)
);
INSERT IGNORE INTO db_room.t_room_type (gameid, type, maxplayer) VALUES (1, 1, 2), (1, 2, 3), (1, 3, 4);

-- serviceid tells apart the rooms that reuse one roomid
CREATE TABLE IF NOT EXISTS db_room.t_room (
	serviceid BIGINT AUTO_INCREMENT PRIMARY KEY,
	roomid INT NOT NULL,
	master BIGINT NOT NULL,
	groupid VARCHAR(64),
	gameid INT NOT NULL,
	type INT NOT NULL,
	serverid INT NOT NULL,
	host VARCHAR(64),
	port INT,
	maxplayer INT NOT NULL,
	reqtime BIGINT,
	freed TINYINT NOT NULL DEFAULT 0,
	freetype INT,
	paid TINYINT NOT NULL DEFAULT 0,
	KEY (roomid),
	KEY (serverid)
);

DELIMITER //

-- first login makes the user; a locked user is refused
CREATE OR REPLACE PROCEDURE db_account.pro_login_openid(IN p_openid VARCHAR(64), IN p_nickname VARCHAR(64),
	IN p_head VARCHAR(255), IN p_type INT, IN p_gameid INT, IN p_ip VARCHAR(64), IN p_token VARCHAR(64),
	IN p_deviceinfo VARCHAR(255), IN p_sex INT)
BEGIN
	DECLARE v_uid BIGINT;
	SET v_uid = (SELECT uid FROM db_account.t_user WHERE openid = p_openid AND type = p_type);
	IF (SELECT lockstate FROM db_account.t_user WHERE uid = v_uid) = 1 THEN
		SELECT 403 AS status, '账号已被锁定' AS msg;
	ELSE
		IF v_uid IS NULL THEN
			INSERT INTO db_account.t_user (openid, type, nickname, head, sex) VALUES (p_openid, p_type, p_nickname, p_head, p_sex);
			SET v_uid = LAST_INSERT_ID();
		ELSE
			UPDATE db_account.t_user SET nickname = p_nickname, head = p_head, sex = p_sex WHERE uid = v_uid;
		END IF;
		INSERT INTO db_account.t_account (uid, gameid, accesstoken) VALUES (v_uid, p_gameid, p_token)
			ON DUPLICATE KEY UPDATE accesstoken = p_token;
		SELECT 200 AS status, v_uid AS uid, p_token AS token;
	END IF;
END //

CREATE OR REPLACE PROCEDURE db_room.pro_robotcreate_room(IN p_roomid INT, IN p_uid BIGINT, IN p_groupid VARCHAR(64),
	IN p_gameid INT, IN p_type INT, IN p_serverid INT, IN p_host VARCHAR(64), IN p_port INT, IN p_reqtime BIGINT)
BEGIN
	DECLARE v_maxplayer INT;
	SET v_maxplayer = (SELECT maxplayer FROM db_room.t_room_type WHERE gameid = p_gameid AND type = p_type);
	IF v_maxplayer IS NULL THEN
		SELECT 404 AS status, '房间类型不存在' AS msg;
	ELSEIF EXISTS (SELECT 1 FROM db_room.t_room WHERE roomid = p_roomid AND freed = 0) THEN
		SELECT 409 AS status, '房间号已被占用' AS msg;
	ELSE
		INSERT INTO db_room.t_room (roomid, master, groupid, gameid, type, serverid, host, port, maxplayer, reqtime)
			VALUES (p_roomid, p_uid, p_groupid, p_gameid, p_type, p_serverid, p_host, p_port, v_maxplayer, p_reqtime);
		SELECT 200 AS status, p_roomid AS roomid, LAST_INSERT_ID() AS serviceid, p_uid AS master,
			v_maxplayer AS maxplayer, p_serverid AS serverid, p_host AS host, p_port AS port;
	END IF;
END //

-- sign = MD5(uid + gameid + accesstoken + reqtime)
CREATE OR REPLACE PROCEDURE db_room.pro_create_room(IN p_roomid INT, IN p_sign VARCHAR(64), IN p_uid BIGINT,
	IN p_groupid VARCHAR(64), IN p_gameid INT, IN p_type INT, IN p_serverid INT, IN p_host VARCHAR(64), IN p_port INT,
	IN p_reqtime BIGINT)
BEGIN
	IF NOT EXISTS (SELECT 1 FROM db_account.t_account WHERE uid = p_uid AND gameid = p_gameid
			AND MD5(CONCAT(uid, gameid, accesstoken, p_reqtime)) = LOWER(p_sign)) THEN
		SELECT 401 AS status, '签名错误' AS msg;
	ELSE
		CALL db_room.pro_robotcreate_room(p_roomid, p_uid, p_groupid, p_gameid, p_type, p_serverid, p_host, p_port, p_reqtime);
	END IF;
END //

CREATE OR REPLACE PROCEDURE db_room.pro_free_room(IN p_roomid INT, IN p_freetype INT)
BEGIN
	UPDATE db_room.t_room SET freed = 1, freetype = p_freetype WHERE roomid = p_roomid AND freed = 0;
	IF ROW_COUNT() > 0 THEN
		SELECT 200 AS status;
	ELSE
		SELECT 404 AS status, '房间不存在或已释放' AS msg;
	END IF;
END //

CREATE OR REPLACE PROCEDURE db_room.pro_free_rooms(IN p_serverid INT)
BEGIN
	UPDATE db_room.t_room SET freed = 1 WHERE serverid = p_serverid AND freed = 0;
END //

CREATE OR REPLACE PROCEDURE db_room.pro_pay_room(IN p_roomid INT, IN p_serviceid VARCHAR(32))
BEGIN
	UPDATE db_room.t_room SET paid = 1 WHERE roomid = p_roomid AND serviceid = p_serviceid AND paid = 0;
	IF ROW_COUNT() > 0 THEN
		SELECT 200 AS status;
	ELSE
		SELECT 404 AS status, '房间不存在或已支付' AS msg;
	END IF;
END //

DELIMITER ;
