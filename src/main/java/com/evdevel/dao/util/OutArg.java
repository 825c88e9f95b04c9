/*
 * Carries a SQL type code and a mutable value slot; toString yields null while value is unset.
 */
package com.evdevel.dao.util;

public class OutArg {

	public Object value = null;
	public final int type;
	public OutArg(int sqltype) {
		type = sqltype;
	}

	@Override
	public String toString() {
		return value==null?null:value.toString();
	}

}
