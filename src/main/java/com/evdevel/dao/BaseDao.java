/*
 * Thin data-access layer over a Spring JdbcTemplate. Plain queries and updates pass their SQL and
 * positional arguments straight to the template. The two stored-procedure calls build a
 * CallableStatement from a "{ CALL ... }" escape and hand it to a callback that runs it. The
 * template arrives by field autowiring or through the setter, and every method needs it set before
 * use. Query rows come back as column-to-value maps, and procedure results come back as a
 * JSONObject or a success flag.
 */
package com.evdevel.dao;

import atg.taglib.json.util.JSONObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository("baseDao")
public class BaseDao {
	static Logger logger = LoggerFactory.getLogger(BaseDao.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * 查询唯一一条数据，如果没有则返回null
	 * @param sql
	 * @return
	 */
	public Map<String, Object> findUnique(String sql,Object... args){
		// queryForList returns every matching row, and only the first is kept, so a query matching
		// three rows still returns row 0 without error.
		List<Map<String, Object>> rs = jdbcTemplate.queryForList(sql,args);
		// No row gives null rather than an empty map, so callers must check for null.
		if(rs == null || rs.isEmpty()){
			return null;
		}else{
			return rs.get(0);
		}
	}

	/**
	 * 查询列表，没有返回size=0的list;
	 * @param sql
	 * @return
	 */
	public List<Map<String, Object>> findList(String sql,Object... args){
		return jdbcTemplate.queryForList(sql,args);
	}


	public int update(String sql,Object... args){
		return jdbcTemplate.update(sql,args);
	}

	/**
	 * Each string is a complete statement with no parameters, and the result holds one update
	 * count per statement, in the same order.
	 */
	public int[] batchUpdate(String... sql){
		return jdbcTemplate.batchUpdate(sql);
	}

	/**
	 * Runs the one statement once per Object[] in args, so a list of 3 arrays yields an int[] of
	 * length 3.
	 */
	public int[] batchUpdate(String sql,List<Object[]> args){
		return jdbcTemplate.batchUpdate(sql, args);
	}

	/**
	 * 支持一个结果集合的存储过程
	 * @param pro
	 * @param args
	 * @return
	 */
	public JSONObject callFunForJson(final String pro,final Object...args){ 
		// pro supplies the procedure name plus its placeholder list, so "db.p(?,?)" becomes "{
		// CALL db.p(?,?)}". Args are bound 1-based in order, and their count must match the number
		// of "?".
		CallableStatementCreator creator = new CallableStatementCreator(){
			public CallableStatement createCallableStatement(Connection connection) throws SQLException {
				CallableStatement statement = connection.prepareCall("{ CALL "+pro+"}");
				if(args!=null){
					for (int i = 0; i < args.length; i++) {
						statement.setObject(i+1, args[i]);
					}
				}
				return statement; 
			}
		};
		CallableStatementCallback<JSONObject> callback = new CallableStatementCallback<JSONObject>(){
			@Override
			public JSONObject doInCallableStatement(CallableStatement statement)
					throws SQLException, DataAccessException {
				JSONObject rs = null;
				try {
					// execute() is true only when the first result is a result set; an update
					// count or no result leaves rs null.
					boolean hs = statement.execute();
					if(hs ){
						ResultSet set = statement.getResultSet();
						// Only the first row is read, and further rows or result sets are ignored.
						if(set.next()){
							ResultSetMetaData metaData = set.getMetaData();
							int count = metaData.getColumnCount();

							JSONObject objects = new JSONObject();
							for (int i = 0; i < count; i++) {
								Object object = set.getObject(i+1);
								// Keys are column labels, so SQL aliases win over column names.
								// byte[] values become Strings in the platform default charset.
								objects.put(metaData.getColumnLabel(i+1), object instanceof byte[]?new String((byte[])object):object);
							}
							rs = objects;
						}
						try {
							set.close();
						} catch (Exception e) {
							logger.error(e.getMessage());
						}
					}
				} catch (Exception e) {
					// Any failure inside is logged and yields null, so a null return covers both
					// "no row" and "error".
					logger.error(e.getMessage());
					e.printStackTrace();
				}
				return rs; 
			}
		};
		// The template opens the connection, creates the statement, runs the callback, and closes
		// the statement and connection afterwards.
		return jdbcTemplate.execute(creator, callback);
	}

	/**
	 * Builds the call the same way as callFunForJson, but reduces the outcome to a flag and never
	 * reads result sets.
	 */
	public boolean callFun(final String pro,final Object...args){ 
		CallableStatementCreator creator = new CallableStatementCreator(){
			public CallableStatement createCallableStatement(Connection connection) throws SQLException {
				CallableStatement statement = connection.prepareCall("{ CALL "+pro+"}");
				if(args!=null){
					for (int i = 0; i < args.length; i++) {
						statement.setObject(i+1, args[i]);
					}
				}
				return statement; 
			}
		};
		CallableStatementCallback<Boolean> callback = new CallableStatementCallback<Boolean>(){
			@Override
			public Boolean doInCallableStatement(CallableStatement statement)
					throws SQLException, DataAccessException {
				try {
					statement.execute();
					// true only means execute() did not throw; it says nothing about what the
					// procedure returned or changed.
					return true;
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
					return false;
				}
			}
		};
		return jdbcTemplate.execute(creator, callback);
	}

}
