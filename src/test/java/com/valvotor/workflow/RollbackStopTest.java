/*
 * Exercises rollback, stop, withdraw and delete on running instances, the failing paths of
 * rollback and stop, the parent and sub-process hand-off, and the WFBean start, query and execute
 * API. Several tests bring an instance to its review step with atReview and then act on it through
 * the workflow service or the /workflow/process_inst endpoints. They check the resulting tasks,
 * candidates, history rows and hp_work_item status. The @Before method sets review's position to
 * the manager role and the parent flow's summary position to u4, which the candidate assertions
 * depend on.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.timss.tst.flow.flow.basic.v001.Draft;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.workflow.service.HistoryInfoService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RollbackStopTest extends WebTestBase {
	@Autowired
	HistoryInfoService historyInfoService;

	@Before
	public void settings() {
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "position", "${select.byRole('manager')}");
		processDefService.setElementInfo("tst_flow_parent_v001", "summary", "position", "${select.byUserId('u4')}");
	}

	/**
	 * Starts the basic flow as u1 with amount 10, completes the draft with u2 as the only review
	 * candidate, and returns the instance id.
	 */
	private String atReview() throws Exception {
		String procInstId = start("tst_flow_basic_v001", "u1", Collections.<String, Object>singletonMap("amount", 10));
		complete("u1", task(procInstId).getId(), "{\"review\":[\"u2\"]}", "提交");
		return procInstId;
	}


	/**
	 * JdbcTemplate.queryForObject fails unless exactly one row comes back, so each query through
	 * this helper also asserts that its row is unique.
	 */
	private String sqlString(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, String.class, args);
	}

	@Test
	public void rollbackReturnsToTheEarlierTask() throws Exception {
		String procInstId = atReview();
		String reviewId = task(procInstId).getId();
		// The rollback names the acting assignee and owner (u2) and the user who receives the
		// returned task (u1), who becomes the draft's only candidate.
		json("u2", "/workflow/process_inst/rollback.do", "processInstId", procInstId, "destTaskKey", "draft", "message", "退回",
				"assignee", "u2", "owner", "u2", "userId", "u1");
		Task draft = task(procInstId);
		assertEquals("draft", draft.getTaskDefinitionKey());
		assertEquals("[u1]", workflowService.getCandidateUsers(draft.getId()).toString());
		assertTrue(workflowService.isRollbacked(draft.getId()));
		// beforeRollback is logged with the source task id and the destination key.
		assertTrue(Draft.calls.contains("beforeRollback " + reviewId + " draft"));
		// The rollback message is stored as the comment of the review task that was left.
		assertEquals("退回", sqlString("select message from wf_comment where task_id = ?", reviewId));
		// The review activity is gone from ACT_HI_ACTINST, so history keeps no row for the
		// abandoned step.
		assertEquals(0, (int) jdbcTemplate.queryForObject(
				"select count(*) from ACT_HI_ACTINST where proc_inst_id_ = ? and act_id_ = 'review'", Integer.class, procInstId));
		// the rolled-back step is no step to go back to
		assertEquals("draft", historyInfoService.getFakePreviousTasks(procInstId).get(0).getTaskDefinitionKey());
		// Once the returned draft is completed normally, the new review task is no longer flagged
		// as rolled back.
		complete("u1", draft.getId(), "{\"review\":[\"u3\"]}", "提交");
		assertFalse(workflowService.isRollbacked(task(procInstId).getId()));
	}

	@Test
	public void rollbackOfParallelBranchesEndsTheOthers() throws Exception {
		String procInstId = start("tst_flow_parallel_v001", "u1", null);
		// Each branch gets its own user, giving two open tasks. Rolling back from one branch to
		// draft removes both and leaves a single draft task for u1.
		complete("u1", task(procInstId).getId(), "{\"checka\":[\"u2\"],\"checkb\":[\"u3\"]}", "提交");
		assertEquals(2, tasks(procInstId).size());
		signIn("u2");
		workflowService.rollback(procInstId, "draft", "退回", "u2", "u2", "u1");
		List<Task> tasks = tasks(procInstId);
		assertEquals(1, tasks.size());
		assertEquals("draft", tasks.get(0).getTaskDefinitionKey());
		assertEquals("[u1]", workflowService.getCandidateUsers(tasks.get(0).getId()).toString());
	}

	@Test
	public void aFailedRollbackOrStopLeavesTheFlowAsDrawn() throws Exception {
		String procInstId = start("tst_flow_basic_v001", "u1", Collections.<String, Object>singletonMap("amount", 10));
		// The empty user map leaves review with no candidate, which the two failing calls below
		// run into.
		complete("u1", task(procInstId).getId(), "{}", "提交");
		signIn("u1");
		try {
			workflowService.rollback(procInstId, "draft", "退回", "", "", "u1");
			fail();
		} catch (IndexOutOfBoundsException e) {
			// review has no candidate to act as the assignee
		}
		try {
			workflowService.stopProcess(task(procInstId).getId(), "", "", "中止");
			fail();
		} catch (IndexOutOfBoundsException e) {
			// the same
		}
		// A fresh instance still follows review to archive after the failed calls.
		String other = atReview();
		complete("u2", task(other).getId(), "{\"archive\":[\"u1\"]}", "同意");
		assertEquals("archive", task(other).getTaskDefinitionKey());
	}

	@Test
	public void onlyTheLatestDoerWithdraws() throws Exception {
		String procInstId = atReview();
		try {
			// u3 did not complete the latest step, so withdraw fails. The endpoint's exception
			// wraps the service error, hence the message is read from getCause.
			json("u3", "/workflow/process_inst/withdraw.do", "processInstId", procInstId);
			fail();
		} catch (Exception e) {
			assertTrue(e.getCause().getMessage().contains("当前登录人不是最近一个节点的执行人，不能撤回"));
		}
		// u1 completed the draft, so u1 can withdraw, which returns the instance to draft with u1
		// as candidate.
		json("u1", "/workflow/process_inst/withdraw.do", "processInstId", procInstId);
		Task draft = task(procInstId);
		assertEquals("draft", draft.getTaskDefinitionKey());
		assertEquals("[u1]", workflowService.getCandidateUsers(draft.getId()).toString());
	}

	@Test
	public void stopEndsTheInstanceWithItsParallelTasks() throws Exception {
		String procInstId = start("tst_flow_vote_v001", "u1", null);
		// The vote step gets one task per listed user, here two.
		complete("u1", task(procInstId).getId(), "{\"vote\":[\"u2,u3\"]}", "提交");
		assertEquals(2, tasks(procInstId).size());
		signIn("u2");
		// Stopping either task ends the whole instance and records it as stopped in history. The
		// select distinct through sqlString proves every work item row of the instance has the
		// same status.
		workflowService.stopProcess(tasks(procInstId).get(0).getId(), "u2", "u2", "中止");
		assertFalse(workflowService.isRunning(procInstId));
		assertTrue(historyInfoService.isStoped(procInstId));
		assertEquals("已中止", sqlString("select distinct status from hp_work_item where proc_inst_id = ?", procInstId));

		// The WFBean overload stops the instance of the bean's current task and writes the
		// resulting status back into the bean.
		String other = atReview();
		signIn("u2");
		WFBean bean = new WFBean();
		bean.setCurrentTaskId(task(other).getId());
		assertTrue(workflowService.stopProcess(bean, (SecureUser) directory.retrieveUserById("u2")));
		assertEquals("作废", bean.getWfStatus());
		assertFalse(workflowService.isRunning(other));
	}

	@Test
	public void deleteRemovesTheInstanceAndItsHomepageItems() throws Exception {
		String procInstId = atReview();
		assertFalse(workflowService.isDeleted(procInstId));
		// Deleting ends the instance, marks it deleted and removes all its hp_work_item rows,
		// whereas stop keeps them with a status.
		json("u1", "/workflow/process_inst/delete.do", "processInstId", procInstId, "reason", "重复");
		assertFalse(workflowService.isRunning(procInstId));
		assertTrue(workflowService.isDeleted(procInstId));
		assertEquals(0, (int) jdbcTemplate.queryForObject("select count(*) from hp_work_item where proc_inst_id = ?", Integer.class, procInstId));
	}

	/**
	 * Starts the parent flow and sets the variables that the sub step is given: business ids
	 * B1,B2, a detail URL and the parent's business id. Completing the draft with "u2,u3" then
	 * starts the children.
	 */
	private String parentAtSub() throws Exception {
		String parent = start("tst_flow_parent_v001", "u1", null);
		workflowService.setVariable(parent, "subProcessBusinessIds", "B1,B2");
		workflowService.setVariable(parent, "subProcessUrl", "sub/detail.do?x=1");
		workflowService.setVariable(parent, "parentBusinessId", "P1");
		complete("u1", task(parent).getId(), "{\"sub\":[\"u2,u3\"]}", "提交");
		return parent;
	}

	/**
	 * Collects the ids of instances whose super process is the given parent, in the order the
	 * query returns them.
	 */
	private List<String> children(String parent) {
		List<String> ids = new java.util.ArrayList<String>();
		for (org.activiti.engine.runtime.ProcessInstance p : runtimeService.createProcessInstanceQuery().superProcessInstanceId(parent).list()) {
			ids.add(p.getId());
		}
		return ids;
	}

	@Test
	public void subProcessesStartOnePerUserAndHandBackToTheParent() throws Exception {
		String parent = parentAtSub();
		List<String> children = children(parent);
		assertEquals(2, children.size());
		String users = "", business = "";
		// The strings are concatenated in child order, so the checks also fix the pairing: the
		// first child has u2 and B1, the second u3 and B2. Each child also has exactly one
		// hp_work_item row of kind Sub.
		for (String child : children) {
			users += workflowService.getCandidateUsers(task(child).getId());
			business += workflowService.getVariable(child, "businessId");
			assertEquals("Sub", sqlString("select kind from hp_work_item where proc_inst_id = ? and kind = 'Sub'", child));
		}
		assertEquals("[u2][u3]", users);
		assertEquals("B1B2", business);
		String childTask = task(children.get(0)).getId();
		// A child's task opens showAuditForSub.jsp and reports hasParentProcess "1".
		assertEquals("page/workflow/core/showAuditForSub.jsp", json("u2", "/workflow/page/auditJsp.do", "taskId", childTask).get("path"));
		assertEquals("1", json("u2", "/workflow/process_inst/getTaskDetails.do", "taskId", childTask).get("hasParentProcess"));

		// The child's comment is stored under the parent's instance id. The parent has no open
		// task until the second child is completed, and then it moves to summary for u4.
		complete("u2", childTask, "{}", "提交");
		assertEquals("提交", sqlString("select message from wf_comment where proc_inst_id = ? and task_id = ?", parent, childTask));
		assertTrue(tasks(parent).isEmpty());
		complete("u3", task(children.get(1)).getId(), "{}", "提交");
		Task summary = task(parent);
		assertEquals("summary", summary.getTaskDefinitionKey());
		assertEquals("[u4]", workflowService.getCandidateUsers(summary.getId()).toString());
	}

	@Test
	public void whenEveryChildIsStoppedTheParentGoesBackToItsFirstTask() throws Exception {
		String parent = parentAtSub();
		// u2 stops both children, including the one assigned to u3. The parent then returns to its
		// draft task with the starter u1 as candidate.
		for (String child : children(parent)) {
			signIn("u2");
			workflowService.stopProcess(task(child).getId(), "u2", "u2", "不办");
		}
		Task draft = task(parent);
		assertEquals("draft", draft.getTaskDefinitionKey());
		assertEquals("[u1]", workflowService.getCandidateUsers(draft.getId()).toString());
	}

	@Test
	public void theWfBeanApiStartsQueriesAndExecutes() throws Exception {
		// MERGE ... KEY inserts or replaces the wf_node_conf row for the draft node, giving it the
		// node name that getNodeConf returns below.
		jdbcTemplate.update("merge into wf_node_conf key(process_def_key, node_def_key) values ('tst_flow_basic', 'draft', '起草', null, 'N', 'N', 'N')");
		signIn("u1");
		SecureUser u1 = (SecureUser) directory.retrieveUserById("u1");
		WFBean bean = new WFBean();
		bean.setProcessDefKey("tst_flow_basic");
		bean.setBusinessNo("BX-9");
		bean.setBusinessId("9");
		bean.setCreateuser("u1");
		bean.setRelatedDataMap("amount", 10);
		// The bean's businessId and related data come back as process variables, and the homepage
		// item of BX-9 gets the draft status.
		String procInstId = workflowService.startProcess(bean, u1);
		assertEquals("9", workflowService.getVariable(procInstId, "businessId"));
		assertEquals(10, workflowService.getVariable(procInstId, "amount"));
		assertEquals("草稿", sqlString("select status from hp_work_item where business_id = 'BX-9'"));

		WFBean detail = new WFBean();
		detail.setProcessInstId(procInstId);
		detail.setCreateuser("u1");
		detail.setWfStatus("草稿");
		// queryProcessDetail fills the bean from the instance: the versioned definition key, the
		// current task key, the permission and applicant flags for u1, and the node settings.
		workflowService.queryProcessDetail(detail, u1);
		assertEquals("tst_flow_basic_v001", detail.getProcessDefKey());
		assertEquals("draft", detail.getCurrentTaskDefKey());
		assertTrue(detail.getHasAuditPermisson());
		assertTrue(detail.getIsApplicant());
		assertFalse(detail.getIsCommited());
		assertEquals("起草", detail.getNodeConf().getNodeName());

		// executeWorkItem completes the current task with the bean's next key, comma-separated
		// next users and message, so review gets both u2 and u3.
		detail.setNextTaskDefKey("review");
		detail.setNextUserId("u2,u3");
		detail.setAuditMsg("请审核");
		assertTrue(workflowService.executeWorkItem(detail, u1));
		assertEquals("[u2, u3]", workflowService.getCandidateUsers(task(procInstId).getId()).toString());
	}
}
