/*
 * Defines the callbacks a per-task handler receives from the workflow layer. The four setters
 * supply the engine, task key, process instance and workflow service; the factory calls them right
 * after creating a handler and before any event method runs.
 */
package com.valvotor.workflow.task;

import com.valvotor.workflow.service.WorkflowService;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.runtime.ProcessInstance;

public interface TaskHandler {

	public void setProcessEngine(ProcessEngine pe);

	public void setTaskDefKey(String taskKey);

	public void setProcessInstance(ProcessInstance pi);

	public void setWorkflowService(WorkflowService workflowService);

	/**
	 * 任务节点创建时触发。
	 */
	public void init(TaskInfo taskInfo);

	/**
	 * 回退发生前触发。
	 */
	public void beforeRollback(TaskInfo sourceTaskInfo, String targetTaskDefKey);

	/**
	 * 当任务节点完成时触发，即这个节点通过审核时触发
	 */
	public void onComplete(TaskInfo taskInfo);

	/**
	 * 當流程被打回时，会触发这个事件
	 */
	public void onDisagree(TaskInfo taskInfo);

	/**
	 * 专门用于会签的时候每个人触发。
	 * 
	 * @param taskId
	 */
	@Deprecated
	public void onShowAudit(String taskId);

	/**
	 * 专门用于给每个会签任务加上额外的字段。
	 * 
	 * @throws Exception
	 */
	public void beforeShowAudit(String taskId) throws Exception;
}
