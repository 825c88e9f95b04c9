/*
 * Wraps a positional argument array; $(1, "a") builds one holding {1, "a"}.
 */
package com.evdevel.dao.util;

public class Arg {

	final public Object[] args;

	public Arg(Object...args) {
		this.args = args;
	};


	public static Arg $(Object...args){
		return new Arg(args);
	}



}
