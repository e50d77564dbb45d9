/*
 * Stores and reads a vote result for a process instance, task key and task id, and judges from a
 * result whether voting is complete and whether it was approved.
 */
package com.valvotor.workflow.service.mutiInstance;

import com.valvotor.workflow.bean.MutiInstanceVoteResult;

public interface MutiInstanceVoteManager {
	
	MutiInstanceVoteResult getMutiInstanceVoteResult(String processInstId,String taskKey,String taskId);
	
	void setMutiInstanceVoteResult(String processInstId,String taskKey,String taskId,MutiInstanceVoteResult mutiInstanceVoteResult);
	
	boolean isComplete(MutiInstanceVoteResult mutiInstanceVoteResult);
	
	boolean isApproval(MutiInstanceVoteResult mutiInstanceVoteResult);

}
