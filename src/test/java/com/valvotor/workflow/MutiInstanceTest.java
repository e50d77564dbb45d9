package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.service.mutiInstance.GetUserFromFlowVariableService;
import com.valvotor.workflow.service.mutiInstance.GetUserForWorkflowService;

import java.util.Arrays;
import java.util.List;

import org.activiti.engine.runtime.Execution;
import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MutiInstanceTest extends WebTestBase {
	@Autowired
	@Qualifier("defaultGetCandidateService")
	GetUserForWorkflowService defaultGetCandidateService;
	/**
	 * Receives the nested ApproversFromVariable service, so getUsers reads the variable approvers.
	 */
	@Autowired
	GetUserFromFlowVariableService approversFromVariable;

	/** a business module names the variable of its voters */
	@org.springframework.stereotype.Service
	public static class ApproversFromVariable extends GetUserFromFlowVariableService {
		@Override
		public String getVariableName() {
			return "approvers";
		}
	}

	private String procInstId;

	@Before
	public void voting() throws Exception {
		// Fixes who gets the step after the vote: u1 on approval, u4 on rejection.
		processDefService.setElementInfo("tst_flow_vote_v001", "approved", "position", "${select.byUserId('u1')}");
		processDefService.setElementInfo("tst_flow_vote_v001", "rejected", "position", "${select.byUserId('u4')}");
		procInstId = start("tst_flow_vote_v001", "u1", null);
		// The three voters travel as one comma-joined string inside the vote array.
		complete("u1", task(procInstId).getId(), "{\"vote\":[\"u2,u3,u4\"]}", "提交会签");
	}

	private void vote(String action, String user) throws Exception {
		// Picks the open task whose candidates include the user; the message sent equals the
		// action, which a later check reads back from wf_comment.
		for (Task t : tasks(procInstId)) {
			if (workflowService.getCandidateUsers(t.getId()).contains(user)) {
				json(user, "/workflow/muti_instance/" + action + ".do", "taskId", t.getId(), "assignee", user, "owner", user,
						"message", action, "checkAssignee", "true", "processInstId", procInstId, "businessData", "{}");
				return;
			}
		}
		fail(user + " has no vote");
	}

	@Test
	public void everyVoterGetsATask() {
		List<Task> tasks = tasks(procInstId);
		assertEquals(3, tasks.size());
		String users = "";
		for (Task t : tasks) {
			users += workflowService.getCandidateUsers(t.getId());
			assertEquals(1, homepageTodos(t.getId()));
		}
		// Joined candidate lists look like [u2][u3][u4], so splitting on ][ gives one piece per
		// voter, 3.
		assertEquals(3, users.split("\\]\\[").length);
		assertTrue(users.contains("[u2]") && users.contains("[u3]") && users.contains("[u4]"));
		assertEquals(3, ((MutiInstanceVoteResult) workflowService.getVariable(procInstId, "mutiInstance_vote")).getVoteNum());
	}

	@Test
	public void allAgreeApproves() throws Exception {
		vote("agree", "u2");
		vote("agree", "u3");
		// Two agrees out of three leave the last voter's task open.
		assertEquals(1, tasks(procInstId).size());
		vote("agree", "u4");
		Task approved = task(procInstId);
		assertEquals("approved", approved.getTaskDefinitionKey());
		assertEquals("[u1]", workflowService.getCandidateUsers(approved.getId()).toString());
		// Each of the three votes left one approval record under task key vote.
		assertEquals(3, (int) jdbcTemplate.queryForObject("select count(*) from wf_comment where proc_inst_id = ? and task_key = 'vote'",
				Integer.class, procInstId));
	}

	@Test
	public void oneDisagreeEndsTheVoteAndRejects() throws Exception {
		vote("agree", "u2");
		List<Task> open = tasks(procInstId);
		vote("disagree", "u3");
		Task rejected = task(procInstId);
		assertEquals(1, tasks(procInstId).size());
		assertEquals("rejected", rejected.getTaskDefinitionKey());
		assertEquals("[u4]", workflowService.getCandidateUsers(rejected.getId()).toString());
		for (Task t : open) {
			assertEquals(0, homepageTodos(t.getId()));
		}
		assertEquals("disagree", jdbcTemplate.queryForObject("select message from wf_comment where proc_inst_id = ? and user_id = 'u3'",
				String.class, procInstId));
	}

	@Test
	public void aVoteThatOpensMoreTasksThanPositionUsersStillCompletes() throws Exception {
		processDefService.setElementInfo("tst_flow_fork_v001", "checka", "position", "${select.byUserId('u1')}");
		procInstId = start("tst_flow_fork_v001", "u1", null);
		complete("u1", task(procInstId).getId(), "{\"vote\":[\"u2\"]}", "提交会签");
		vote("agree", "u2");
		Task checka = task(procInstId);
		assertEquals(2, tasks(procInstId).size());
		assertEquals("[u1]", workflowService.getCandidateUsers(checka.getId()).toString());
		assertEquals(1, homepageTodos(checka.getId()));
	}

	@Test
	public void candidatesComeFromThePositionOrAVariable() {
		// Sets the vote position to a role after the instance started; the default candidate
		// service resolves it to u2 and u3.
		processDefService.setElementInfo("tst_flow_vote_v001", "vote", "position", "${select.byRole('manager')}");
		signIn("u1");
		Execution voteRoot = runtimeService.createExecutionQuery().processInstanceId(procInstId).activityId("vote").list().get(0);
		assertEquals(Arrays.asList("u2", "u3"), defaultGetCandidateService.getUsers(voteRoot));

		// The variable may hold a comma-joined string or a list; a blank string or a number fails
		// with a message naming the variable.
		runtimeService.setVariable(procInstId, "approvers", "u1,u4");
		assertEquals(Arrays.asList("u1", "u4"), approversFromVariable.getUsers(voteRoot));
		runtimeService.setVariable(procInstId, "approvers", Arrays.asList("u2"));
		assertEquals(Arrays.asList("u2"), approversFromVariable.getUsers(voteRoot));
		for (Object bad : new Object[] { " ", 42 }) {
			runtimeService.setVariable(procInstId, "approvers", bad);
			try {
				approversFromVariable.getUsers(voteRoot);
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().contains("approvers"));
			}
		}
	}
}
