/*
 * Mutable request bean for acting on a task, filled through setters: task and process instance
 * ids, assignee, owner, message, a flag for checking the assignee, a user id string and business
 * data.
 */
package com.valvotor.workflow.bean;

/**
 * 任务审批请求参数
 */
public class TaskParam {
	private String taskId;
	private String assignee;
	private String owner;
	private String message;
	private String processInstId;
	private boolean checkAssignee;
	private String userIds;
	private String businessData;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getAssignee() {
		return assignee;
	}

	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public void setCheckAssignee(boolean checkAssignee) {
		this.checkAssignee = checkAssignee;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public void setBusinessData(String businessData) {
		this.businessData = businessData;
	}

	/**
	 * The string form leaves out message and businessData, so a logged TaskParam shows neither the
	 * approval text nor the business payload.
	 */
	@Override
	public String toString() {
		return "TaskParam[taskId=" + taskId + ", assignee=" + assignee + ", owner=" + owner + ", processInstId="
				+ processInstId + ", checkAssignee=" + checkAssignee + ", userIds=" + userIds + "]";
	}
}
