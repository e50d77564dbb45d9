package com.valvotor.workflow.service.mutiInstance;

import java.util.List;

import org.activiti.engine.runtime.Execution;

/**
 * @Description  获取下一步的审批人接口，用于动态会签.</br>
 */
public interface GetUserForWorkflowService {

	/**
	 * 获取下一步的审批人.</br>
	 * 
	 * 
	 * @param execution 当前流程执行对象
	 */
	List<String> getUsers(Execution execution);
	
}
