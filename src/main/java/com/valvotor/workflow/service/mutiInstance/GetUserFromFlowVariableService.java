/*
 * Resolves the approver list for a multi-instance step from a process variable whose name each
 * subclass supplies through getVariableName. getUsers reads that variable for the execution's
 * process instance, and parseAndGetUserList turns the value into a list. It accepts either a
 * comma-separated string or a List, and throws RuntimeException for a null value, a blank string
 * or any other type.
 */
package com.valvotor.workflow.service.mutiInstance;

import com.valvotor.workflow.service.WorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.activiti.engine.runtime.Execution;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 从流程变量获取审批用户，可以是逗号分隔的字符串或者是java.util.List类型.</br>
 */
public abstract class GetUserFromFlowVariableService implements GetUserForWorkflowService {

	@Autowired
	WorkflowService workflowService;
	
	
	@Override
	public List<String> getUsers(Execution execution) {
		String projectInstanceId = execution.getProcessInstanceId();
		String variableName = getVariableName();
		Object variableValue = workflowService.getVariable(projectInstanceId, variableName);
		return parseAndGetUserList(projectInstanceId, variableName, variableValue);
	}

	@SuppressWarnings("unchecked")
	private List<String> parseAndGetUserList(String projectInstanceId, String variableName, Object variableValue) {
		if(variableValue == null){
			throw new RuntimeException("存放流程用户的流程变量值不能为空，流程id为" + projectInstanceId + ",流程变量名称为" + variableName);
		}
		
		List<String> userList = new ArrayList<String>();
		if(variableValue instanceof String){
			String value = (String)variableValue;
			if(!StringUtils.isNotBlank(value)){
				throw new RuntimeException("存放流程用户的流程变量值不能空字符串，流程id为" + projectInstanceId + ",流程变量名称为" + variableName + ",流程值为" + variableValue);
			}
			// Split keeps inner empty entries and spaces and drops trailing empties, so "a,,b"
			// gives [a, , b], "a, b" gives [a,  b] and "a,b," gives [a, b]; Arrays.asList returns
			// a fixed-size list, so callers cannot add or remove users.
			String[] vList = value.split(",");
			userList = Arrays.asList(vList);
		}else if(variableValue instanceof List){
			// Elements are not checked, and the cast returns the stored list object itself.
			userList = (List<String>)variableValue;
		}else{
			throw new RuntimeException("存放流程用户的流程变量值不符合格式要求，流程id为" + projectInstanceId + ",流程变量名称为" + variableName + ",流程值为" + variableValue);
		}
		
		return userList;
	}
	
	/**
	 * 获取存放流程用户的流程变量名称
	 * @return
	 */
	public abstract String getVariableName();

}
