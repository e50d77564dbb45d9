/*
 * Gives every TaskHandler a do-nothing default, so subclasses override only the events they need.
 * It keeps the injected process instance, task key, engine and workflow service, and its variable
 * helpers read and write variables through the runtime service on the stored process instance.
 */
package com.valvotor.workflow.task;

import com.valvotor.workflow.service.WorkflowService;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.runtime.ProcessInstance;

public class TaskHandlerBase implements TaskHandler {

	private ProcessInstance pi;

	private String key;

	protected ProcessEngine processEngine;
	private WorkflowService wfs;

	public WorkflowService getWorkflowService() {
		return wfs;
	}

	/**
	 * This needs both setProcessEngine and setProcessInstance to have run first. The variable goes
	 * on the process instance, not on the task, so other tasks of the same instance can read it.
	 */
	public void setVariable(String key, Object value) {
		processEngine.getRuntimeService().setVariable(pi.getProcessInstanceId(), key,
				value);
	}

	/**
	 * Returns whatever the runtime service holds under this key for the stored process instance,
	 * or null if nothing has been set.
	 */
	public Object getVariable(String key) {
		return processEngine.getRuntimeService().getVariable(pi.getProcessInstanceId(),
				key);
	}

	public String getProcessInstanceId() {
		return pi.getProcessInstanceId();
	}

	public String getTaskDefKey() {
		return key;
	}

	@Override
	public void init(TaskInfo task) {
	}

	@Override
	public void beforeRollback(TaskInfo sourceTask, String targetTaskDefKey) {
	}

	@Override
	public void setProcessInstance(ProcessInstance pi) {
		this.pi = pi;
	}

	@Override
	public void setTaskDefKey(String key) {
		this.key = key;
	}

	@Override
	public void onComplete(TaskInfo task) {
	}

	@Override
	public void setProcessEngine(ProcessEngine pe) {
		this.processEngine = pe;
	}

	@Override
	public void setWorkflowService(WorkflowService wfs) {
		this.wfs = wfs;
	}

	@Override
	public void onDisagree(TaskInfo task) {

	}

	@Override
	public void onShowAudit(String taskId) {
	}

	@Override
	public void beforeShowAudit(String taskId) throws Exception {
	}

}
