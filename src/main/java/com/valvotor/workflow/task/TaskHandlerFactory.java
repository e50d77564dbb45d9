/*
 * Builds a new TaskHandler for a workflow task. It takes the process definition key from the
 * process definition id and asks the TaskMapper for a class name. It creates that class by
 * reflection and lets Spring autowire it, then injects the engine, process instance, task key and
 * workflow service. One entry point starts from a listener's DelegateTask and the other looks the
 * task up by its id; after that lookup both follow the same steps.
 */
package com.valvotor.workflow.task;

import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.task.impl.DefaultTaskHandler;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class TaskHandlerFactory implements ApplicationContextAware {
	private static final Logger logger = Logger
			.getLogger(TaskHandlerFactory.class);
	private ApplicationContext ac;
	private ProcessEngine pe;
	@Autowired
	private TaskMapper taskMapper;

	/**
	 * The engine is fetched from the Spring context on the first call and cached after that; a
	 * value given through setProcessEngine skips the lookup.
	 */
	public ProcessEngine getProcessEngine() {
		if (this.pe != null) {
			return this.pe;
		}
		this.pe = this.ac.getBean(ProcessEngine.class);
		return this.pe;
	}

	public void setProcessEngine(ProcessEngine pe) {
		this.pe = pe;
	}

	public TaskMapper getTaskMapper() {
		return taskMapper;
	}

	public void setTaskMapper(TaskMapper taskMapper) {
		this.taskMapper = taskMapper;
	}

	public TaskHandler getHandlerByTask(DelegateTask dtask) {
		logger.info("getHandlerByTaskId " + dtask.getId());
		String taskId = dtask.getId();
		String proDefId = dtask.getProcessDefinitionId();

		// The key is everything before the first colon; Activiti ids have the form key:version:id,
		// so "leave:3:2504" gives "leave". An id with no colon makes indexOf return -1 and
		// substring throw.
		String proDefKey = proDefId.substring(0, proDefId.indexOf(":"));
		String taskKey = dtask.getTaskDefinitionKey();
		logger.info("getHandlerByTaskId " + taskId + " " + proDefId + " "
				+ proDefKey + " " + taskKey);
		String className = getTaskMapper().map(proDefKey, taskKey);
		logger.info("getHandlerByTaskId " + className);
		TaskHandler handler = null;
		try {
			// Every handler is a new object, not a Spring singleton. Any exception falls back to
			// DefaultTaskHandler: an unknown or null class name, a class that is not a
			// TaskHandler, or one without a public no-arg constructor.
			handler = (TaskHandler) Class.forName(className).newInstance();
		} catch (Exception e) {
			handler = new DefaultTaskHandler();
		}
		// Fills @Autowired fields, such as those in MutiInstanceTaskHandleBase, on an object the
		// container did not create.
		ac.getAutowireCapableBeanFactory().autowireBean(handler);

		handler.setProcessEngine(getProcessEngine());
		// singleResult returns null when no running process instance has this id, so the handler
		// may be given a null instance.
		handler.setProcessInstance(getProcessEngine().getRuntimeService()
				.createProcessInstanceQuery()
				.processInstanceId(dtask.getProcessInstanceId()).singleResult());
		handler.setTaskDefKey(taskKey);
		handler.setWorkflowService(ac.getBean(WorkflowService.class));
		return handler;
	}

	public TaskHandler getHandlerByTaskId(String taskId) {
		logger.info("getHandlerByTaskId " + taskId);
		// The id must name an existing task; otherwise singleResult returns null and the next line
		// fails.
		Task task = getProcessEngine().getTaskService()
				.createTaskQuery()
				// 根据任务ID查询
				.taskId(taskId)
				.singleResult();
		String proDefId = task.getProcessDefinitionId();

		String proDefKey = proDefId.substring(0, proDefId.indexOf(":"));
		String taskKey = task.getTaskDefinitionKey();
		logger.info("getHandlerByTaskId " + taskId + " " + proDefId + " "
				+ proDefKey + " " + taskKey);
		String className = getTaskMapper().map(proDefKey, taskKey);
		logger.info("getHandlerByTaskId " + className);
		TaskHandler handler = null;
		try {
			handler = (TaskHandler) Class.forName(className).newInstance();
			logger.info("getHandlerByTaskId handler");
		} catch (Exception e) {
			handler = new DefaultTaskHandler();
			logger.info("getHandlerByTaskId DefaultTaskHandler");
		}
		ac.getAutowireCapableBeanFactory().autowireBean(handler);
		logger.info("getHandlerByTaskId Autowire");
		handler.setProcessEngine(getProcessEngine());
		handler.setProcessInstance(getProcessEngine().getRuntimeService()
				.createProcessInstanceQuery()
				.processInstanceId(task.getProcessInstanceId()).singleResult());
		logger.info("getHandlerByTaskId setProcessInstance");
		handler.setTaskDefKey(taskKey);
		handler.setWorkflowService(ac.getBean(WorkflowService.class));
		logger.info("getHandlerByTaskId done");
		return handler;
	}

	/**
	 * The stored context is used later for the engine lookup, the WorkflowService bean and
	 * autowiring, so it must be set before either factory method runs.
	 */
	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		this.ac = context;
	}
}
