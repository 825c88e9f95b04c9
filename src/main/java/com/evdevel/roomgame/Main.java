/*
 * Builds the context from applicationContext.xml and registers a JVM shutdown hook, so the context
 * is closed when the process exits.
 */
package com.evdevel.roomgame;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 启动：加载 Spring 配置，通过 RMI 提供 accountService、roomService、daoService，直到进程被停止。
 */
public class Main {

	public static void main(String[] args) {
		new ClassPathXmlApplicationContext("applicationContext.xml").registerShutdownHook();
	}
}
