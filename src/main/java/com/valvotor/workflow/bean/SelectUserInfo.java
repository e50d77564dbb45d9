/*
 * Immutable carrier of the arguments for choosing users: the process instance id, the task id and
 * the authorization manager are fixed by the constructor and only read back.
 */
package com.valvotor.workflow.bean;

import com.valvotor.itc.manager.sec.IAuthorizationManager;

/**
 * 选人接口的入参：当前流程实例、任务及用户目录
 */
public class SelectUserInfo {
	private String procInstId;
	private String taskId;
	private IAuthorizationManager authorizationManager;

	public SelectUserInfo(String procInstId, String taskId, IAuthorizationManager authorizationManager) {
		this.procInstId = procInstId;
		this.taskId = taskId;
		this.authorizationManager = authorizationManager;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public IAuthorizationManager getAuthorizationManager() {
		return authorizationManager;
	}
}
