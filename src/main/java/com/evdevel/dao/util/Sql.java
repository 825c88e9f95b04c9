/*
 * Pairs a SQL string with its positional arguments in final fields, with $ as a shorthand factory.
 */
package com.evdevel.dao.util;

public class Sql {

    final public String sql;
    final public Object[] args;
    public Sql(String sql, Object... args) {
        this.sql = sql;
        this.args = args;
    };

    public static Sql $(String sql,Object...args){
	return new Sql(sql,args);
    }



}
