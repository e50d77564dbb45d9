/*
 * Supplies the users of a multi-instance step from the TIMSS_NEXT_USERLIST process variable, a Map
 * from activity id to user list, and records how many votes the step expects. getUsers picks the
 * list for the execution's current activity. initMutiInstanceVoteResult then stores a fresh
 * MutiInstanceVoteResult through MutiInstanceVoteManager, under the same process instance and
 * activity id that DefaultMutiInstanceCompleteService later reads. A missing variable, a missing
 * entry or a wrong type ends in a RuntimeException.
 */
package com.valvotor.workflow.service.mutiInstance.impl;

import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.mutiInstance.GetUserForWorkflowService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceVoteManager;

import java.util.List;
import java.util.Map;

import org.activiti.engine.runtime.Execution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 多实例任务审批人员动态获取的默认实现.</br>
 * 默认的从变量名称为TIMSS_NEXT_USERLIST流程变量的Map中通过节点编号key值得到List用户信息,
 * 并初始化该节点的投票结果.</br>
 *
 */
@Service
public class DefaultMutiInstanceTaskService implements GetUserForWorkflowService {

	@Autowired
	WorkflowService workflowService;

	@Autowired
	MutiInstanceVoteManager manager;

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getUsers(Execution execution) {
		List<String> userList = null;
		String procInstanceId = execution.getProcessInstanceId();
		Object variableValue = workflowService.getVariable(procInstanceId, "TIMSS_NEXT_USERLIST");
		if (variableValue == null) {
			throw new RuntimeException("默认存放流程用户的流程变量值不能为空，流程id为" + procInstanceId);
		}
		if (variableValue instanceof Map) {
			Map<String, Object> vMap = (Map<String, Object>) variableValue;
			String taskkey = execution.getActivityId();
			Object vObject = vMap.get(execution.getActivityId());
			if (vObject == null) {
				throw new RuntimeException(
						"默认存放流程用户的流程变量类型包含的userList为空，无法进行下一步处理，流程id为" + procInstanceId + ",值为" + vObject + ",taskKey为" + taskkey);
			}
			if (vObject instanceof List) {
				userList = (List<String>) vObject;
				// A new result is stored on every call, so calling getUsers again for the same
				// step writes a fresh result under the same key.
				initMutiInstanceVoteResult(procInstanceId, taskkey, execution.getId(), userList);
				return userList;
			} else {
				throw new RuntimeException("默认存放流程用户的流程变量类型没有包含userList，无法进行下一步处理，流程id为" + procInstanceId + ",值为"
						+ vObject + ",taskKey为" + taskkey);
			}
		} else {
			throw new RuntimeException("默认存放流程用户的流程变量类型不为Map，无法进行下一步处理，流程id为" + procInstanceId + ",值为"
					+ variableValue);
		}
	}

	private void initMutiInstanceVoteResult(String procInstanceId, String taskkey, String id, List<String> userList) {
		MutiInstanceVoteResult mutiInstanceVoteResult = new MutiInstanceVoteResult();
		// Expected votes equal the list size; for example, [u1, u2, u3] gives voteNum 3, which
		// isApproval later compares with the number of votes cast.
		mutiInstanceVoteResult.setVoteNum(userList.size());
		manager.setMutiInstanceVoteResult(procInstanceId, taskkey, id, mutiInstanceVoteResult);
	}
}
