/*
 * Runs the monitor's heartbeat flow and watchdog by direct calls and checks the stored instance
 * id, the current step, the counters and the notification rows. fresh() clears both status beans
 * and the stored id before each test, so each test's first run starts a new monitor instance.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valvotor.workflow.service.monitor.FlowStatusForMonitor;
import com.valvotor.workflow.service.monitor.FlowWatchDogStatus;
import com.valvotor.workflow.service.monitor.WorkflowMonitorService;
import com.valvotor.workflow.service.monitor.WorkflowMonitorWatchDogService;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The heartbeat monitor, called as the scheduler calls it in run mode Produce. */
public class MonitorTest extends WebTestBase {
	@Autowired
	WorkflowMonitorService monitor;
	@Autowired
	WorkflowMonitorWatchDogService watchDog;
	@Autowired
	FlowStatusForMonitor status;
	@Autowired
	FlowWatchDogStatus watchDogStatus;

	@Before
	public void fresh() {
		status.restart();
		status.setProcessInstId(null);
		watchDogStatus.restart();
		jdbcTemplate.update("delete from sup_configuration where conf = 'monitor_processId'");
	}

	private String stored() {
		// queryForObject throws when no row exists, so reading it also checks that an id was
		// stored.
		return jdbcTemplate.queryForObject("select val from sup_configuration where conf = 'monitor_processId'", String.class);
	}

	private int notifications(String content) {
		return jdbcTemplate.queryForObject("select count(*) from sup_notification where content like ?", Integer.class, content + "%");
	}

	@Test
	public void firstRunStartsTheFlowAndLaterRunsMoveIt() {
		// The first run starts the flow at step first for 890124, adds a homepage work item and
		// stores the instance id in the table and the status bean.
		monitor.runWorkflow();
		String procInstId = stored();
		assertEquals(procInstId, status.getProcessInstId());
		assertEquals("first", task(procInstId).getTaskDefinitionKey());
		assertEquals("[890124]", workflowService.getCandidateUsers(task(procInstId).getId()).toString());
		assertEquals("监控流程", jdbcTemplate.queryForObject("select type_name from hp_work_item where proc_inst_id = ? and user_id = '890124'",
				String.class, procInstId));

		monitor.runWorkflow();
		assertEquals("second", task(procInstId).getTaskDefinitionKey());
		assertEquals(0, runtimeService.getVariables(procInstId).size());
		monitor.runWorkflow();
		assertEquals("first", task(procInstId).getTaskDefinitionKey());
		assertEquals("[890124]", workflowService.getCandidateUsers(task(procInstId).getId()).toString());
		// Each of the three runs added one to the running count, first to second and back to
		// first.
		assertEquals(3, status.getRunningTime());
	}

	@Test
	public void aFailureIsNotifiedOnceAndTheRecoveryToo() {
		monitor.runWorkflow();
		int errors = notifications("流程运行异常"), restores = notifications("流程恢复了正常");
		// Renaming the approval table makes the next runs fail; finally renames it back so later
		// tests find it.
		jdbcTemplate.execute("alter table wf_comment rename to wf_comment_off");
		try {
			monitor.runWorkflow();
			monitor.runWorkflow();
		} finally {
			jdbcTemplate.execute("alter table wf_comment_off rename to wf_comment");
		}
		// Two failing runs add exactly two error notifications, and the instance stays at first.
		assertEquals(errors + 2, notifications("流程运行异常"));
		assertEquals("first", task(stored()).getTaskDefinitionKey());
		monitor.runWorkflow();
		monitor.runWorkflow();
		// Two good runs add two recovery notifications and move the instance to second and back to
		// first.
		assertEquals(restores + 2, notifications("流程恢复了正常"));
		assertEquals("first", task(stored()).getTaskDefinitionKey());
	}

	@Test
	public void watchDogNotifiesAndStopsWhenTheCounterStands() {
		monitor.runWorkflow();
		watchDog.watchDog();
		monitor.runWorkflow();
		watchDog.watchDog();
		assertTrue(!watchDogStatus.isStop());
		int alarms = notifications("监控流程异常定时器计数器没有更新");
		// A third check with no run since the last finds the counter unchanged: the watchdog stops
		// and two alarm notifications are added.
		watchDog.watchDog();
		assertTrue(watchDogStatus.isStop());
		assertEquals(alarms + 2, notifications("监控流程异常定时器计数器没有更新"));
	}

	@Test
	public void stopAndStartThroughTheController() throws Exception {
		monitor.runWorkflow();
		json("890124", "/mon/controller/stop.do");
		// After stop a run leaves the count at 0, and the watchdog is stopped as well.
		monitor.runWorkflow();
		assertEquals(0, status.getRunningTime());
		assertTrue(watchDogStatus.isStop());
		json("890124", "/mon/controller/start.do");
		// After start the same stored instance moves on from first to second and the count
		// restarts at 1.
		monitor.runWorkflow();
		assertEquals(1, status.getRunningTime());
		assertNotEquals(null, stored());
		assertEquals("second", task(stored()).getTaskDefinitionKey());
	}
}
