/*
 * Loads one Spring context from applicationContext.xml on the classpath when the class
 * initializes, then looks up beans by name.
 */
package com.torvavel.sipservice;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ServiceContext {

	public static final ApplicationContext context = new ClassPathXmlApplicationContext(
			"applicationContext.xml");

	public static Object getBean(String alias) {
		return context.getBean(alias);
	}
}
