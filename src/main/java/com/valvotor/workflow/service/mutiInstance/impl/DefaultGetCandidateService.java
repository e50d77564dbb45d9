/*
 * Finds the candidate users for the execution's current activity from the position configured on
 * that node. getUsers treats the execution as a process instance and passes its ids to
 * getUserListByPositionSelect. That method looks up the node's element info by process key and
 * activity id, asks WorkflowService for the users of the "position" entry, and returns their ids.
 */
package com.valvotor.workflow.service.mutiInstance.impl;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.mutiInstance.GetUserForWorkflowService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通过节点配置的岗位获取候选人
 *
 */
@Service
public class DefaultGetCandidateService implements GetUserForWorkflowService {

	@Autowired
	WorkflowService workflowService;
	@Override
	@Transactional
	public List<String> getUsers(Execution execution) {
		String procInstId = execution.getProcessInstanceId();// 得到流程实例
		String taskId = execution.getId();
		String taskKey = execution.getActivityId(); // 得到节点的名称
		// The cast throws ClassCastException if the execution is not also a ProcessInstance.
		ProcessInstance processInstance = (ProcessInstance) execution; // 得到流程定义的实例
		return getUserListByPositionSelect(procInstId, taskId, taskKey, processInstance);
	}
	

	/**
	 * 通过岗位选择的方式进行人员获取的逻辑.</br>
	 * 
	 * @param taskKey 任务编号
	 * 
	 */
	private List<String> getUserListByPositionSelect(String procInstId, String taskId, String taskKey,
			ProcessInstance processInstance) {
		String processKey = processInstance.getProcessDefinitionId();
		// Activiti definition ids take the form key:version:id, so the part before the first colon
		// is the process key; for example, "leave:3:7504" gives "leave".
		processKey = processKey.split(":")[0];
		Map<String, String> elementInfoMap = workflowService.getElementInfo(processKey, taskKey);
		String position = elementInfoMap.get("position");
		List<SecureUser> secureUsers = workflowService.selectUsers(position,procInstId,taskId);
		List<String> usersList = new ArrayList<String>();
		// A null user list from selectUsers yields an empty list rather than null.
		if (secureUsers != null) {
			for (int i = 0; i < secureUsers.size(); i++) {
				usersList.add(secureUsers.get(i).getId());
			}
			return usersList;
		}
		
		return usersList;
	}

}
