/*
 * Turns BaseDao results into JSON strings for DaoService callers. A stored function's JSON result
 * is passed through as text, a single row becomes a JSON object, and a row list is serialized with
 * Gson. A null from the DAO is returned as null.
 */
package com.evdevel.roomgame;

import atg.taglib.json.util.JSONObject;

import com.google.gson.Gson;
import com.evdevel.dao.BaseDao;
import com.evdevel.roomgame.service.interfaces.DaoService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DaoServiceImp implements DaoService{
	/**
	 * A single Gson instance is shared by all instances, and it is used only for serializing list
	 * results.
	 */
	static Gson gson = new Gson();
	@Autowired
	BaseDao dao;
	@Override
	public String callProfun(String fun, Object... args) {
		JSONObject rs = dao.callFunForJson(fun, args);
		return rs == null ? null : rs.toString();
	}

	@Override
	public String queryUnique(String sql, Object... args) {
		Map<String,Object> rs = dao.findUnique(sql, args);
		return rs == null ? null : new JSONObject(rs).toString();
	}

	@Override
	public String queryList(String sql, Object... args) {
		List<Map<String, Object>> rs = dao.findList(sql, args);
		if(rs == null)
			return null;
		return gson.toJson(rs);
	}

}
