/*
 * Bundles one SQL statement, its positional arguments and a minimum affected-row count; $ is a
 * shorthand factory taking mineffect before the varargs.
 */
package com.evdevel.dao.util;

public class EffectSql {

    final public String sql;
    final public Object[] args;
    final public int mineffect;
    public EffectSql(String sql,int mineffect, Object...args) {
	this.sql = sql;
	this.args = args;
	this.mineffect = mineffect;
    };

    public static EffectSql $(String sql,int mineffect,Object...args){
	return new EffectSql(sql,mineffect,args);
    }

}
