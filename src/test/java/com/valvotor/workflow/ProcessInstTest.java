package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.timss.tst.flow.flow.basic.v001.Draft;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessInstTest extends WebTestBase {
	/**
	 * Milliseconds in one day (24 × 3600 × 1000 = 86,400,000), used to put delegation end dates
	 * two days ahead or one day in the past.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	@Autowired
	HistoryService historyService;

	/**
	 * Runs before every test. It sets the expression that selects candidates for review, boss and
	 * archive in the basic flow, and for checka and checkb in the parallel flow. Review also gets
	 * dialogtype 2, which the task details report back.
	 */
	@Before
	public void settings() {
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "position", "${select.byRole('manager')}");
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "dialogtype", "2");
		processDefService.setElementInfo("tst_flow_basic_v001", "boss", "position", "${select.byUserId('u3')}");
		processDefService.setElementInfo("tst_flow_basic_v001", "archive", "position", "${select.byOrg('ITC_FIN')}");
		processDefService.setElementInfo("tst_flow_parallel_v001", "checka", "position", "${select.byUserId('u2')}");
		processDefService.setElementInfo("tst_flow_parallel_v001", "checkb", "position", "${select.byUserId('u3')}");
	}

	/**
	 * Starts the basic definition with a single amount variable, which steers the gateway after
	 * review: with 150 the next task is boss, with 50 it is archive, as the assertions below show.
	 */
	private String startBasic(String starter, int amount) throws Exception {
		return start("tst_flow_basic_v001", starter, Collections.<String, Object>singletonMap("amount", amount));
	}


	@Test
	public void todosIncludeDelegatedTasksUntilTheDelegationExpires() throws Exception {
		String procInstId = startBasic("u4", 10);
		String taskId = task(procInstId).getId();
		assertTrue(workflowService.setDelegation("u4", "u1", new Date(System.currentTimeMillis() + 2 * DAY)));
		assertEquals(Collections.singletonList("u1"), workflowService.getDelegationByFromUid("u4"));
		// The rows are compared by their toString form, so this check relies on the key order
		// owner, processInstId, taskName, taskId in each row map.
		Map<String, Object> todos = json("u1", "/workflow/process_inst/getTodos.do", "userId", "u1", "rows", "100", "page", "1");
		assertTrue(todos.get("rows").toString().contains("owner=u4, processInstId=" + procInstId + ", taskName=起草, taskId=" + taskId));
		// A page size of 1 must still report the same total while returning a single row, so
		// paging limits the rows but not the count.
		Map<String, Object> firstPage = json("u1", "/workflow/process_inst/getTodos.do", "userId", "u1", "rows", "1", "page", "1");
		assertEquals(todos.get("total"), firstPage.get("total"));
		assertEquals(1, ((List<?>) firstPage.get("rows")).size());

		workflowService.setDelegation("u4", "u1", new Date(System.currentTimeMillis() + 60000));
		assertEquals(Collections.singletonList("u4"), workflowService.getDelegationByToUid("u1"));
		workflowService.setDelegation("u4", "u1", new Date(System.currentTimeMillis() - DAY));
		assertTrue(workflowService.getDelegationByToUid("u1").isEmpty());
		todos = json("u1", "/workflow/process_inst/getTodos.do", "userId", "u1", "rows", "100", "page", "1");
		assertFalse(todos.get("rows").toString().contains(taskId));
		// Deleting reports true even though the delegation has already expired.
		assertTrue(workflowService.deleteDelegation("u4"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void taskDetailsFollowTheFlowsAndSelectTheUsers() throws Exception {
		// With amount 150 the first next task is review, whose candidates come from the manager
		// role set in settings, giving u2 and u3.
		String procInstId = startBasic("u1", 150);
		Map<String, Object> details = json("u1", "/workflow/process_inst/getTaskDetails.do", "taskId", task(procInstId).getId());
		Map<String, Object> next = ((List<Map<String, Object>>) details.get("nextTasks")).get(0);
		assertEquals("review", next.get("key"));
		assertEquals("[u2, u3]", ids((List<Map<String, Object>>) next.get("users")));
		assertEquals("2", ((Map<?, ?>) next.get("elementInfo")).get("dialogtype"));
		// The current element info carries its own key under __elementKey__. A plain top-level
		// task reports mutiInstance false and hasParentProcess "0".
		assertEquals("draft", ((Map<?, ?>) details.get("elementInfo")).get("__elementKey__"));
		assertEquals(false, details.get("mutiInstance"));
		assertEquals("0", details.get("hasParentProcess"));

		// The JSON argument maps each next task key to the users chosen for it; here review goes
		// to u2 only.
		complete("u1", task(procInstId).getId(), "{\"review\":[\"u2\"]}", "同意");
		details = json("u2", "/workflow/process_inst/getTaskDetails.do", "taskId", task(procInstId).getId());
		next = ((List<Map<String, Object>>) details.get("nextTasks")).get(0);
		assertEquals("boss", next.get("key"));
		assertEquals("[u3]", ids((List<Map<String, Object>>) next.get("users")));
		// After one completion the history list starts with the finished draft.
		assertEquals("draft", ((List<Map<String, Object>>) details.get("historicTasks")).get(0).get("defKey"));

		// Changing amount to 50 on the running instance switches the key after review from boss to
		// archive, so the next-key lookup follows the current variables, not the start values.
		runtimeService.setVariable(procInstId, "amount", 50);
		assertEquals(Collections.singletonList("archive"), workflowService.getNextTaskDefKeys(procInstId, "review"));
		// archive's position is the ITC_FIN organisation, which gives u3 and u4.
		assertEquals("[u3, u4]", ids(workflowService.selectUsersByTaskKey(procInstId, "archive", task(procInstId).getId())));

		// The parallel definition fans out from draft to two keys, returned as checka then checkb.
		String parallel = start("tst_flow_parallel_v001", "u1", null);
		assertEquals("[checka, checkb]", workflowService.getNextTaskDefKeys(parallel, "draft").toString());
	}

	@Test
	public void completeRecordsTheCommentAndHandsTheNextTaskOn() throws Exception {
		signIn("u1");
		WFBean bean = new WFBean();
		// The bean names the definition as tst_flow_basic, without the _v001 suffix that the other
		// starts use; relatedDataMap supplies amount 50.
		bean.setProcessDefKey("tst_flow_basic");
		bean.setBusinessNo("BX-1");
		bean.setRelatedDataMap("amount", 50);
		String procInstId = workflowService.startProcess(bean, (SecureUser) directory.retrieveUserById("u1"));
		String draftId = task(procInstId).getId();
		// The single string "u2,u3" in the review list becomes two candidates, as the
		// getCandidateUsers check below shows.
		complete("u1", draftId, "{\"review\":[\"u2,u3\"]}", "同意");

		// The finished draft records u1 as both assignee and owner, and its comment is stored
		// exactly once in wf_comment.
		HistoricTaskInstance draft = historyService.createHistoricTaskInstanceQuery().taskId(draftId).singleResult();
		assertEquals("u1", draft.getAssignee());
		assertEquals("u1", draft.getOwner());
		assertEquals("同意", workflowService.getComment(draftId));
		assertEquals(1, (int) jdbcTemplate.queryForObject("select count(*) from wf_comment where task_id = ? and user_id = 'u1'",
				Integer.class, draftId));
		// Draft.calls is checked for entries made of an event name, a space and a task id:
		// onComplete for the draft, then init for the new review task.
		assertTrue(Draft.calls.contains("onComplete " + draftId));
		Task review = task(procInstId);
		assertEquals("[u2, u3]", workflowService.getCandidateUsers(review.getId()).toString());
		assertEquals(2, homepageTodos(review.getId()));
		assertTrue(Draft.calls.contains("init " + review.getId()));

		// u4 is not a review candidate, and after this call the same review task is still the open
		// one.
		complete("u4", review.getId(), "{\"archive\":[\"u4\"]}", "同意");
		assertEquals(review.getId(), task(procInstId).getId());

		// u2 completes review, then u4 completes archive with an empty user map. That ends the
		// instance and sets the status of BX-1's work item to the string checked below.
		complete("u2", review.getId(), "{\"archive\":[\"u4\"]}", "同意");
		complete("u4", task(procInstId).getId(), "{}", "同意");
		assertFalse(workflowService.isRunning(procInstId));
		assertEquals("已归档", jdbcTemplate.queryForObject("select status from hp_work_item where business_id = 'BX-1'", String.class));
	}

	@Test
	public void autoCompletePicksTheNextUsersFromThePosition() throws Exception {
		String procInstId = startBasic("u1", 150);
		complete("u1", task(procInstId).getId(), "{\"review\":[\"u2\"]}", "同意");
		// autoComplete is given no next users; the boss task still ends up with u3, the user
		// boss's position setting selects.
		json("u2", "/workflow/process_inst/autoComplete.do", "taskId", task(procInstId).getId(), "message", "自动");
		Task boss = task(procInstId);
		assertEquals("boss", boss.getTaskDefinitionKey());
		assertEquals("[u3]", workflowService.getCandidateUsers(boss.getId()).toString());
	}

	@Test
	public void auditDialogsFollowTheSettings() throws Exception {
		String procInstId = startBasic("u1", 150);
		String draftId = task(procInstId).getId();
		// The draft's audit dialog is showAudit.jsp at height 300, and requesting it logs
		// onShowAudit for the draft.
		Map<String, Object> dialog = json("u1", "/workflow/page/auditJsp.do", "taskId", draftId);
		assertEquals("page/workflow/core/showAudit.jsp", dialog.get("path"));
		assertEquals(300, dialog.get("height"));
		assertTrue(Draft.calls.contains("onShowAudit " + draftId));
		complete("u1", draftId, "{\"review\":[\"u2\"]}", "同意");
		dialog = json("u2", "/workflow/page/auditJsp.do", "taskId", task(procInstId).getId());
		// After the draft is completed, the review task, which has dialogtype 2, gets confirm.jsp
		// with its own title, and onShowAudit.do answers "1".
		assertEquals("page/workflow/core/confirm.jsp", dialog.get("path"));
		assertEquals("确认", dialog.get("dialogtitle"));
		assertEquals("1", json("u2", "/workflow/process_inst/onShowAudit.do", "taskId", task(procInstId).getId()).get("result"));

		// The parallel flow's draft opens submitApply.jsp at height 330 instead.
		String parallel = start("tst_flow_parallel_v001", "u1", null);
		Map<String, Object> apply = json("u1", "/workflow/page/submitApplyJsp.do", "taskId", task(parallel).getId());
		assertEquals(330, apply.get("height"));
		assertEquals("page/workflow/core/submitApply.jsp", apply.get("path"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void instanceInfoVariablesAndDiagram() throws Exception {
		String procInstId = startBasic("u1", 150);
		String draftId = task(procInstId).getId();
		// Variables are sent as a JSON array of name/value objects; get.do returns them under
		// vars.
		json("u1", "/workflow/process_inst/setVariables.do", "processInstId", procInstId, "variables",
				"[{\"name\":\"title\",\"value\":\"差旅\"}]");
		complete("u1", draftId, "{\"review\":[\"u2\"]}", "同意");
		Map<String, Object> info = json("u1", "/workflow/process_inst/get.do", "id", procInstId);
		assertEquals("差旅", ((Map<?, ?>) info.get("vars")).get("title"));
		// get.do lists running tasks under tasks and finished ones under historicTasks, each with
		// a rollback flag, which is false here for a normal completion.
		assertEquals("review", ((List<Map<String, Object>>) info.get("tasks")).get(0).get("defKey"));
		Map<String, Object> done = ((List<Map<String, Object>>) info.get("historicTasks")).get(0);
		assertEquals(draftId, done.get("id"));
		assertEquals(false, done.get("rollback"));
		assertTrue(call("u1", get("/workflow/process_inst/list.do")).toString().contains("id=" + procInstId));
		assertEquals(task(procInstId).getId(), json("u1", "/workflow/process_inst/getTaskIdByInstId.do", "processInstId", procInstId).get("taskId"));
		assertEquals("0", json("u1", "/workflow/process_inst/isSubProcess.do", "taskId", task(procInstId).getId()).get("isSubProcess"));
		// The user is passed as the signIn parameter. ImageIO.read returns null for data it cannot
		// decode, so assertNotNull checks that the bytes are a real image.
		byte[] png = mvc.perform(get("/workflow/process_inst/diagram.do").param("id", procInstId).param("signIn", "u1"))
				.andReturn().getResponse().getContentAsByteArray();
		assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));

		Map<String, Object> basic = json("u1", "/workflow/process_inst/getProcessBasicInfo.do", "processInstId", procInstId);
		// Before the end the basic info has no endTime. After the instance is deleted through the
		// runtime service, the same endpoint still answers and reports an endTime.
		assertEquals(Arrays.asList(procInstId, workflowService.queryForLatestProcessDefId("tst_flow_basic_v001"), "u1", null),
				Arrays.asList(basic.get("id"), basic.get("processDefinitionId"), basic.get("starter"), basic.get("endTime")));
		assertNotNull(basic.get("startTime"));
		runtimeService.deleteProcessInstance(procInstId, "test");
		assertNotNull(json("u1", "/workflow/process_inst/getProcessBasicInfo.do", "processInstId", procInstId).get("endTime"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void historyAndComments() throws Exception {
		String procInstId = startBasic("u1", 150);
		// Review gets two candidates. u2 then comments by instance id with a default task name,
		// and u3 comments by the current task id.
		complete("u1", task(procInstId).getId(), "{\"review\":[\"u2,u3\"]}", "同意");
		json("u2", "/workflow/process_inst/addComment.do", "processInstId", procInstId, "message", "补充说明", "assignee", "u2",
				"defaultTaskName", "补充");
		json("u3", "/workflow/process_inst/addComment.do", "taskId", task(procInstId).getId(), "message", "已阅", "assignee", "u3");
		// processBasicInfo names the current task and joins its candidates' names with a comma.
		// The items list the three comments in the order they were made, and the second one
		// carries the default task name.
		Map<String, Object> history = json("u1", "/workflow/process_inst/getHistory.do", "processInstId", procInstId);
		Map<String, Object> basic = (Map<String, Object>) history.get("processBasicInfo");
		assertEquals("审核", basic.get("taskname"));
		assertEquals("李四,王五", basic.get("taskuser"));
		List<Map<String, Object>> items = (List<Map<String, Object>>) history.get("items");
		assertEquals("同意|补充说明|已阅", items.get(0).get("message") + "|" + items.get(1).get("message") + "|" + items.get(2).get("message"));
		assertEquals("补充", items.get(1).get("taskName"));
		// getCommentList returns the same items as getHistory.
		assertEquals(items, json("u1", "/workflow/process_inst/getCommentList.do", "processInstId", procInstId).get("items"));
		assertNull(basic.get("nothing"));
	}

	/**
	 * Formats users as "[a, b]" to match List.toString. It takes the id from a SecureUser or from
	 * the "id" entry of a JSON map, so one helper serves both service results and endpoint
	 * results.
	 */
	private static String ids(List<?> users) {
		StringBuilder sb = new StringBuilder();
		for (Object u : users) {
			sb.append(sb.length() == 0 ? "[" : ", ").append(u instanceof SecureUser ? ((SecureUser) u).getId() : ((Map<?, ?>) u).get("id"));
		}
		return sb.append("]").toString();
	}
}
