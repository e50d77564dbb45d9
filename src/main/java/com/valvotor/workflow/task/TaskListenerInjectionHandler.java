/*
 * Runs as a BPMN parse step for each user task and attaches two listeners to that task's
 * definition, so every task created from the deployed process fires them. On creation, if the
 * process instance is still found, a handler is built through the factory and its init is called.
 * On completion, the listener checks per-task rollback and stop flags in the process variables and
 * returns early if either is set. Beans are looked up from the Spring context when an event fires,
 * not during parsing.
 */
package com.valvotor.workflow.task;

import com.valvotor.workflow.task.impl.TaskInfoImpl;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.bpmn.parser.BpmnParse;
import org.activiti.engine.impl.bpmn.parser.handler.AbstractBpmnParseHandler;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.task.TaskDefinition;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TaskListenerInjectionHandler extends
		AbstractBpmnParseHandler<UserTask> implements ApplicationContextAware {

	private static final Logger logger = Logger
			.getLogger(TaskListenerInjectionHandler.class);
	private ApplicationContext ac;
	private TaskHandlerFactory taskHandlerFactory;

	/**
	 * The factory is looked up from the context on first use and reused afterwards, which needs
	 * setApplicationContext to have run.
	 */
	public TaskHandlerFactory getTaskHandlerFactory() {
		if (this.taskHandlerFactory == null) {
			this.taskHandlerFactory = ac.getBean(TaskHandlerFactory.class);
		}
		return this.taskHandlerFactory;
	}

	@Override
	protected Class<? extends BaseElement> getHandledType() {
		return UserTask.class;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	protected void executeParse(BpmnParse bpmnParse, UserTask element) {
		// The element id is the task definition key, and it is used to find the TaskDefinition
		// that the listeners are added to.
		String taskDefinitionKey = element.getId();
		logger.info("parse " + taskDefinitionKey);
		ProcessDefinitionEntity pde = ((ProcessDefinitionEntity) bpmnParse
				.getCurrentScope().getProcessDefinition());
		TaskDefinition taskDefinition = pde.getTaskDefinitions().get(
				taskDefinitionKey);
		logger.info("get taskDef:" + taskDefinition);

		// 创建任务时联动。
		taskDefinition.addTaskListener(TaskListener.EVENTNAME_CREATE,
				new TaskListener() {

					private static final long serialVersionUID = 8334608716879475845L;

					@Override
					public void notify(DelegateTask dtask) {
						// The existence test uses list().isEmpty(), which finds no match when the
						// process instance is no longer running; in that case no handler is built
						// and init is not called.
						boolean b = ac.getBean(ProcessEngine.class)
								.getRuntimeService()
								.createProcessInstanceQuery()
								.processInstanceId(
										dtask.getProcessInstanceId()).list()
								.isEmpty();
						if (b) {

						} else {
							TaskHandler handler = getTaskHandlerFactory()
									.getHandlerByTask(dtask);
							// A new handler is built for each event; the constructor arguments are
							// process instance id, task id, task definition key and task name.
							handler.init(new TaskInfoImpl(dtask.getProcessInstanceId(), dtask
									.getId(), dtask.getTaskDefinitionKey(),
									dtask.getName()));
						}
					}
				});
		// 任务完成时联动
		taskDefinition.addTaskListener(TaskListener.EVENTNAME_COMPLETE,
				new TaskListener() {
					private static final long serialVersionUID = 936539266930585079L;

					@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
					@Override
					public void notify(DelegateTask dtask) {
						RuntimeService runtimeService = ac
								.getBean(RuntimeService.class);
						// For task id "57" the flags read are "__dorollback_57__" and
						// "__dostop_57__". Prefixing with "" turns an unset variable into "null",
						// so only a value printing as "true" (a Boolean true or the string "true")
						// triggers the early return.
						if ("true".equals("" + runtimeService.getVariable(
								dtask.getProcessInstanceId(),
								"__dorollback_" + dtask.getId() + "__"))
								|| "true".equals(""
										+ runtimeService.getVariable(dtask
												.getProcessInstanceId(),
												"__dostop_" + dtask.getId()
														+ "__"))) {
							// 回退或终止流程时直接返回
							return;
						}

					}
				});
	}

	/**
	 * The listeners read this field when a task event fires, not while the process is being
	 * parsed.
	 */
	@Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		this.ac = context;
	}
}
