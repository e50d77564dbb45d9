/*
 * Records one vote per finished task instance of a multi-instance task: completing it adds an
 * AGREE vote, rejecting it adds a DISAGREE vote. Both callbacks use the same read, append and
 * write-back sequence against the vote manager, keyed by process instance id, task definition key
 * and task instance id, so votes from the same task accumulate in one result object.
 */
package com.valvotor.workflow.task;

import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.workflow.bean.MutiInstanceVote;
import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceVoteManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MutiInstanceTaskHandleBase extends TaskHandlerBase {

	@Autowired
	ItcMvcService itcMvcService;
	
	@Autowired
	WorkflowService workflowService;
	@Autowired
	MutiInstanceVoteManager manager;
    private static Logger logger = Logger.getLogger(MutiInstanceTaskHandleBase.class);

	
	@Override
	public void onComplete(TaskInfo taskInfo) {
		String processInstId=taskInfo.getProcessInstanceId();
		String taskId=taskInfo.getTaskInstId();
		String taskKey=taskInfo.getTaskDefKey();
		// Takes the tally stored under these three keys, and the same keys are used again below to
		// hand the updated object back to the manager.
		MutiInstanceVoteResult mutiInstanceVoteResult=manager.getMutiInstanceVoteResult(processInstId, taskKey, taskId);
		MutiInstanceVote mutiInstanceVote=new MutiInstanceVote();
		mutiInstanceVote.setOpnion(MutiInstanceVote.Opnion.AGREE);
		mutiInstanceVote.setTaskDefKey(taskKey);
		mutiInstanceVote.setTaskId(taskId);
		mutiInstanceVoteResult.addVoteResult(mutiInstanceVote);
		// Writing back after the append keeps the manager's stored result in step with the vote
		// just added.
		manager.setMutiInstanceVoteResult(processInstId, taskKey, taskId, mutiInstanceVoteResult);
	}
	
	@Override
	public void onDisagree(TaskInfo taskInfo) {
		String processInstId=taskInfo.getProcessInstanceId();
		String taskId=taskInfo.getTaskInstId();
		String taskKey=taskInfo.getTaskDefKey();
		MutiInstanceVoteResult mutiInstanceVoteResult=manager.getMutiInstanceVoteResult(processInstId, taskKey, taskId);
		MutiInstanceVote mutiInstanceVote=new MutiInstanceVote();
		// Apart from this opinion value, the steps are identical to onComplete, so any change to
		// the keying or the write-back must be made in both methods.
		mutiInstanceVote.setOpnion(MutiInstanceVote.Opnion.DISAGREE);
		mutiInstanceVote.setTaskDefKey(taskKey);
		mutiInstanceVote.setTaskId(taskId);
		mutiInstanceVoteResult.addVoteResult(mutiInstanceVote);
		manager.setMutiInstanceVoteResult(processInstId, taskKey, taskId, mutiInstanceVoteResult);
	}
}
