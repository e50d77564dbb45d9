/*
 * Spring bean, created eagerly because of @Lazy(false), that copies its injected ProcessEngine and
 * ItcMvcService into static fields so plain static code such as Utils.jsonOf can reach them. The
 * static fields are null until Spring calls setApplicationContext. A static initialiser also
 * rewires the shared workflow logger when the class loads.
 */
package com.valvotor.workflow.utils;

import com.valvotor.mvc.service.ItcMvcService;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.activiti.engine.ProcessEngine;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class Global implements ApplicationContextAware {
	/**
	 * 工作流日志记录器，不向父 logger 传递，只保留 WF_ 开头及 STDOUT 的 appender
	 */
	public  static Logger defaultLogger = Logger.getLogger(Global.class);
	static {
		// Only appenders attached directly to this logger at class-load time are seen here.
		// Inherited appenders are cut off by turning additivity off rather than by filtering.
		defaultLogger.setAdditivity(false);
		// The appenders are copied into a list before removeAllAppenders, so the loop still has
		// them after the logger is emptied.
		List<Appender> appenders = Collections.list(defaultLogger.getAllAppenders());
		defaultLogger.removeAllAppenders();
		for (Enumeration<Appender> e = Collections.enumeration(appenders); e
				.hasMoreElements();) {
			Appender appender = e.nextElement();
			if (appender.getName().startsWith("WF_")
					|| appender.getName().equals("STDOUT"))
				defaultLogger.addAppender(appender);
		}

	}


	/**
	 * 工作流引擎
	 */
	@Autowired
	public ProcessEngine processEngine;
	public  static ProcessEngine defaultProcessEngine ;
	
	/**
	 * ITC MVC 服务接口
	 */
	@Autowired
	public ItcMvcService itcMvcService;
	public  static ItcMvcService defaultItcMvcService ;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// Spring invokes this callback after the @Autowired fields are filled, so the instance
		// fields already hold the beans being published.
		defaultProcessEngine = this.processEngine;
		defaultItcMvcService = this.itcMvcService;
		defaultLogger.info("defaultProcessEngine "+this.processEngine);
		defaultLogger.info("defaultTimssService "+defaultItcMvcService);
	}

}
