/*
 * Drives the mobile workflow endpoints with JSON bodies against a freshly started sample instance.
 * Each test posts through mobile() as some user, then checks the reply and the engine state:
 * current step, candidates and process variables. A retcode of -1 marks a refused call, and
 * several tests confirm such a call leaves the task unchanged.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

/** The mobile app posts JSON bodies for the sample module (stubs/: moduleId sample, site ITC, forms sample_main and sample_item). */
public class MobileProcessTest extends WebTestBase {
	private String procInstId;

	@Before
	public void applied() throws Exception {
		// Runs before each test, so a test that switches multi-select off does not leak into the
		// next one.
		jdbcTemplate.update("update wf_node_conf set mutiselect = 'Y' where process_def_key = 'itc_sample_apply' and node_def_key = 'approve'");
		procInstId = start("itc_sample_apply_v001", "u1", null);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> mobile(String user, String endpoint, String nextflow, Object assignee) throws Exception {
		// The form rows travel as a JSON string inside the body; wfVariableList names amount as
		// the field to copy into process variables, which is how getNextTask sets amount to 300.
		JSONObject row = new JSONObject();
		row.put("processInstId", procInstId);
		row.put("currentTaskId", task(procInstId).getId());
		row.put("wfVariableList", JSON.parseArray("[{\"fieldCode\":\"amount\"}]"));
		row.put("amount", 300);
		JSONObject body = new JSONObject();
		body.put("moduleId", "sample");
		body.put("siteid", "ITC");
		body.put("sample_main", "[" + row.toJSONString() + "]");
		body.put("sample_item", "[{\"line\":1}]");
		body.put("opinion", "同意");
		body.put("nextflow", nextflow);
		body.put("assignee", assignee);
		return (Map<String, Object>) call(user, post("/workflow/mobileProcess/" + endpoint + ".do")
				.contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
	}

	private String candidates() {
		return workflowService.getCandidateUsers(task(procInstId).getId()).toString();
	}

	@Test
	public void getNextTaskOffersTheNextStepOrCompletes() throws Exception {
		// u3 is not a candidate of the first task, so the call is refused and amount is not
		// written.
		assertEquals(-1, mobile("u3", "getNextTask", null, null).get("retcode"));
		assertNull(workflowService.getVariable(procInstId, "amount"));
		Map<String, Object> answer = mobile("u1", "getNextTask", null, null);
		assertEquals("RET_FLOW", answer.get("msg"));
		assertEquals("http://localhost:8080/workflow/mobileProcess/getNextTaskAssignees.do", answer.get("targetURL"));
		assertEquals(300, workflowService.getVariable(procInstId, "amount"));

		// Completes apply toward approve with u2 as the only assignee, so u2's getNextTask below
		// sees one next assignee and completes straight on, leaving u4 as candidate.
		mobile("u1", "complete", "approve", "[\"u2\"]");
		answer = mobile("u2", "getNextTask", null, null);
		assertEquals("Y", answer.get("singleAssignee"));
		assertEquals("FIN_FINISH", answer.get("msg"));
		assertEquals("[u4]", candidates());

		assertEquals("FIN_FINISH", mobile("u4", "getNextTask", null, null).get("msg"));
		assertFalse(workflowService.isRunning(procInstId));
	}

	@Test
	public void getNextTaskAssigneesListsOrCompletes() throws Exception {
		assertEquals(-1, mobile("u4", "getNextTaskAssignees", "approve", null).get("retcode"));
		Map<String, Object> answer = mobile("u1", "getNextTaskAssignees", "approve", null);
		assertEquals("RET_ASSIGNEE", answer.get("msg"));
		assertEquals("TodoCheckList", answer.get("routeId"));
		assertEquals("[u2, u3]", JSON.parseArray(JSON.toJSONString(answer.get("items"))).stream()
				.map(i -> ((JSONObject) i).getString("key")).collect(java.util.stream.Collectors.toList()).toString());
		// Turning multi-select off changes the offered route from a checkbox list to a
		// single-choice list.
		jdbcTemplate.update("update wf_node_conf set mutiselect = 'N' where process_def_key = 'itc_sample_apply' and node_def_key = 'approve'");
		assertEquals("TodoRadioList", mobile("u1", "getNextTaskAssignees", "approve", null).get("routeId"));

		mobile("u1", "complete", "approve", "\"u3\"");
		assertEquals("[u3]", candidates());
		// With one possible assignee the call completes the step itself instead of listing users;
		// a bare JSON string was accepted as assignee above.
		answer = mobile("u3", "getNextTaskAssignees", "confirm", null);
		assertEquals("Y", answer.get("singleAssignee"));
		assertEquals("[u4]", candidates());
	}

	@Test
	public void completeNeedsTheModulesBusinessService() throws Exception {
		assertEquals("FIN_FINISH", mobile("u1", "complete", "approve", "[\"u2\",\"u3\"]").get("msg"));
		assertEquals("[u2, u3]", candidates());
		// u4 holds no task here, so the call is refused and the candidates stay u2 and u3.
		assertEquals(-1, mobile("u4", "complete", "confirm", "[\"u4\"]").get("retcode"));
		assertEquals("[u2, u3]", candidates());
		// Pointing the module at a service name that does not resolve makes a valid candidate's
		// completion fail; the finally block restores the name for the other tests.
		jdbcTemplate.update("update wf_process_module set service_name = 'noSuchService' where module_id = 'sample'");
		try {
			assertEquals(-1, mobile("u2", "complete", "confirm", "[\"u4\"]").get("retcode"));
		} finally {
			jdbcTemplate.update("update wf_process_module set service_name = 'sampleBusinessService' where module_id = 'sample'");
		}
	}

	@Test
	public void previousStepsAssigneeAndRollback() throws Exception {
		mobile("u1", "complete", "approve", "[\"u2\"]");
		// u3 is not a candidate of approve, so it may not list previous steps.
		assertEquals(-1, mobile("u3", "getPreviousTasks", null, null).get("retcode"));
		Map<String, Object> answer = mobile("u2", "getPreviousTasks", null, null);
		assertEquals("RET_FLOW", answer.get("msg"));
		assertEquals("apply", ((Map<?, ?>) ((java.util.List<?>) answer.get("items")).get(0)).get("id"));

		answer = mobile("u2", "getPreviousAssignee", "apply", null);
		assertEquals("RET_ASSIGNEE", answer.get("msg"));
		assertEquals("u1", ((Map<?, ?>) ((java.util.List<?>) answer.get("items")).get(0)).get("key"));

		// A refused rollback leaves the instance at approve; the candidate's rollback returns it
		// to apply for its earlier assignee u1.
		assertEquals(-1, mobile("u3", "rollback", "apply", "[\"u1\"]").get("retcode"));
		assertEquals("approve", task(procInstId).getTaskDefinitionKey());
		assertEquals("FIN_FINISH", mobile("u2", "rollback", "apply", "[\"u1\"]").get("msg"));
		assertEquals("apply", task(procInstId).getTaskDefinitionKey());
		assertEquals("[u1]", candidates());
	}
}
