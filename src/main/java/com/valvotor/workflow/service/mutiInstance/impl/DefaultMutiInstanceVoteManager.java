/*
 * Keeps multi-instance vote results as process variables named with the mutiInstance_ prefix plus
 * the task key, and judges them. isComplete ends voting as soon as any vote disagrees. isApproval
 * needs exactly the expected number of votes, with none disagreeing.
 */
package com.valvotor.workflow.service.mutiInstance.impl;

import com.valvotor.workflow.bean.MutiInstanceVote;
import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceVoteManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultMutiInstanceVoteManager implements MutiInstanceVoteManager {

	@Autowired
	WorkflowService workflowService;

	private final static String PREFIX_VARIABLE = "mutiInstance_";

	@Override
	public MutiInstanceVoteResult getMutiInstanceVoteResult(String processInstId, String taskKey, String taskId) {
		// Only the prefix and task key form the name; for example, task key approve reads
		// mutiInstance_approve. The cast throws ClassCastException if that variable holds another
		// type.
		Object result = workflowService.getVariable(processInstId, PREFIX_VARIABLE + taskKey);
		return (MutiInstanceVoteResult) result;
	}

	@Override
	public void setMutiInstanceVoteResult(String processInstId, String taskKey, String taskId,
			MutiInstanceVoteResult mutiInstanceVoteResult) {
		workflowService.setVariable(processInstId, PREFIX_VARIABLE + taskKey, mutiInstanceVoteResult);

	}

	@Override
	public boolean isComplete(MutiInstanceVoteResult mutiInstanceVoteResult) {
		if (mutiInstanceVoteResult == null) {
			return false;
		}

		// Null or empty votes are not complete, and votes without any DISAGREE also return false,
		// even when every expected voter has voted.
		List<MutiInstanceVote> votes = mutiInstanceVoteResult.getVoteResult();
		if (votes == null || votes.size() == 0) {
			return false;
		}

		// 只要有一票不同意即结束
		for (int i = 0; i < votes.size(); i++) {
			MutiInstanceVote mutiInstanceVote = votes.get(i);
			if (mutiInstanceVote.getOpnion().equals(MutiInstanceVote.Opnion.DISAGREE)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isApproval(MutiInstanceVoteResult mutiInstanceVoteResult) {
		if (mutiInstanceVoteResult == null) {
			return false;
		}

		int voteNum = mutiInstanceVoteResult.getVoteNum();

		List<MutiInstanceVote> votes = mutiInstanceVoteResult.getVoteResult();
		if (votes == null || votes.size() == 0) {
			return false;
		}

		// With voteNum 3, two votes cast give false, and three votes give true only if none is
		// DISAGREE.
		if (voteNum != votes.size()) {
			return false;
		}

		for (int i = 0; i < votes.size(); i++) {
			MutiInstanceVote mutiInstanceVote = votes.get(i);
			if (mutiInstanceVote.getOpnion().equals(MutiInstanceVote.Opnion.DISAGREE)) {
				return false;
			}
		}

		return true;
	}

}
