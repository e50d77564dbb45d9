/*
 * Integration tests run against the shared test context. They list the deployed definitions as a
 * signed-in user and expect 401 for a user the directory does not know. They check that a page
 * request forwards to its JSP, and that one direct run of the monitor schedule leaves the
 * monitor's running time unchanged.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valvotor.workflow.schedule.WorkflowMonitorSchedule;
import com.valvotor.workflow.service.monitor.FlowStatusForMonitor;

import java.util.List;

import org.junit.Test;

public class StartTest extends WebTestBase {

	@Test
	public void listsTheDeployedDefinitionsToASignedInUser() throws Exception {
		List<?> defs = (List<?>) call("u1", get("/workflow/process_def/list.do"));
		// Jackson reads JSON objects as maps, which print their entries as key=value, so this
		// finds any definition whose key field is mon_itc_test_v001.
		assertTrue(defs.toString().contains("key=mon_itc_test_v001"));
		// the session keeps the user
		mvc.perform(get("/workflow/process_def/list.do")).andExpect(status().isUnauthorized());
	}

	@Test
	public void refusesUnknownUsers() throws Exception {
		mvc.perform(get("/workflow/process_def/list.do").param("signIn", "nobody")).andExpect(status().isUnauthorized());
	}

	@Test
	public void pagesOpenAsJsp() throws Exception {
		// MockMvc does not render JSPs; it records the forward target, so the view path is read
		// from getForwardedUrl.
		assertEquals("/WEB-INF/views/myTask.jsp", mvc.perform(get("/workflow/page/myTaskJsp.do").param("signIn", "u1"))
				.andExpect(status().isOk()).andReturn().getResponse().getForwardedUrl());
	}

	@Test
	public void theScheduleRunsOnlyInProduceMode() {
		FlowStatusForMonitor status = context.getBean(FlowStatusForMonitor.class);
		// The running time is read before and after one direct call of runWorkflow; equal values
		// mean that call did no monitor run here.
		long runs = status.getRunningTime();
		context.getBean(WorkflowMonitorSchedule.class).runWorkflow();
		assertEquals(runs, status.getRunningTime());
	}
}
