/*
 * Builds one Spring context from applicationContext.xml on the classpath when the class is first
 * used, and returns its beans by name.
 */
package com.torvavel.sipservice;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringContextManager {

  public static final ApplicationContext SPRING_CONTEXT = new ClassPathXmlApplicationContext("applicationContext.xml");

  public static Object getBean(String bean) {
      return SPRING_CONTEXT.getBean(bean);
  }
}
