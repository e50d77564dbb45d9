/*
 * Mutable record of one approval entry whose properties line up with the columns of wf_comment:
 * user, task and instance ids, message, task name and key, start and end times and duration.
 */
package com.valvotor.workflow.bean;

import java.util.Date;

/**
 * 审批记录（表 wf_comment）
 */
public class WfComment {
	private String userId;
	private String taskId;
	private String procInstId;
	private String message;
	private String taskName;
	private String taskKey;
	/**
	 * Plain java.util.Date values, passed straight to JDBC on insert and filled from start_time
	 * and end_time on query.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * A primitive long, so an unset duration reads as 0 and is inserted as 0 rather than null.
	 */
	private long duration;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(String taskKey) {
		this.taskKey = taskKey;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
