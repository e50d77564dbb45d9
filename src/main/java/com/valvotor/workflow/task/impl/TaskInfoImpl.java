/*
 * Holds the identifiers of one workflow task and hands them out through the TaskInfo interface.
 * The constructor fixes the process instance id, task instance id, definition key and name. The
 * TaskParam and WorkFlowExtParam objects are attached later through setters and stay null until
 * then.
 */
package com.valvotor.workflow.task.impl;

import com.valvotor.workflow.bean.TaskParam;
import com.valvotor.workflow.bean.WorkFlowExtParam;
import com.valvotor.workflow.task.TaskInfo;

public class TaskInfoImpl implements TaskInfo {
	private String taskDefKey;
	private String taskInstId;
	private String processInstanceId;
	private TaskParam taskParam;
	private WorkFlowExtParam workFlowExtParam;
	private String taskName;
	/**
	 * The argument order is process instance id, task instance id, definition key, then name,
	 * which differs from the field order, so callers must match it.
	 */
	public TaskInfoImpl(String processInstanceId, String taskInstId,
			String taskDefKey,String taskName) {
		super();
		this.processInstanceId = processInstanceId;
		this.taskInstId = taskInstId;
		this.taskDefKey = taskDefKey;
		this.taskName = taskName;
	}
	public void setTaskParam(TaskParam taskParam) {
		this.taskParam = taskParam;
	}
	@Override
	public WorkFlowExtParam getWorkFlowExtParam() {
		return this.workFlowExtParam;
	}

	@Override
	public String getTaskDefKey() {
		return taskDefKey;
	}

	@Override
	public String getTaskInstId() {
		return taskInstId;
	}

	@Override
	public String getProcessInstanceId() {
		return processInstanceId;
	}

	@Override
	public void setWorkFlowExtParam(WorkFlowExtParam workFlowExtParam) {
		this.workFlowExtParam = workFlowExtParam;
	}

	@Override
	public TaskParam getTaskParams() {
		return this.taskParam;
	}
	@Override
	public String getTaskName() {
		return taskName;
	}
}
