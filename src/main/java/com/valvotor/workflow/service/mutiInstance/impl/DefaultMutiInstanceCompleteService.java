/*
 * Answers completion and approval questions for multi-instance steps. It loads the stored vote
 * result through MutiInstanceVoteManager and hands it to the manager's isComplete or isApproval.
 * Both methods look up the result by process instance id and a task key.
 */
package com.valvotor.workflow.service.mutiInstance.impl;

import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceBranchJudgeService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceCompleteService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceVoteManager;

import org.activiti.engine.runtime.Execution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultMutiInstanceCompleteService implements MutiInstanceCompleteService, MutiInstanceBranchJudgeService {

	@Autowired
	MutiInstanceVoteManager manager;

	@Override
	public boolean isComplete(Execution execution) {
		String taskKey = execution.getActivityId();
		String processInstId = execution.getProcessInstanceId();
		String taskId = execution.getId();
		// The key is the execution's current activity id, which is the same key
		// DefaultMutiInstanceTaskService uses when it stores the initial result.
		MutiInstanceVoteResult mutiInstanceVoteResult = manager.getMutiInstanceVoteResult(processInstId, taskKey,
				taskId);
		return manager.isComplete(mutiInstanceVoteResult);
	}

	@Override
	public boolean isApproval(Execution execution, String taskKey) {
		String processInstId = execution.getProcessInstanceId();
		// Uses the given taskKey rather than the current activity, so a caller can ask about
		// another step; taskId is passed as null.
		MutiInstanceVoteResult mutiInstanceVoteResult = manager.getMutiInstanceVoteResult(processInstId,
				taskKey, null);
		return manager.isApproval(mutiInstanceVoteResult);
	}

}
