/*
 * Decides whether the multi-instance step taskKey was approved in this execution's process.
 */
package com.valvotor.workflow.service.mutiInstance;

import org.activiti.engine.runtime.Execution;

/**
 * 多实例网关判定接口.
 *
 */
public interface MutiInstanceBranchJudgeService {
	
	boolean isApproval(Execution execution,String taskKey);

}
