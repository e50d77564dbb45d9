/*
 * Checks how candidate users are computed from three sources: EL selection expressions evaluated
 * against a running instance, user-pool formulas stored in wf_node_conf, and visibility settings.
 * The @Before method puts each test at the review task of a basic instance whose variables supply
 * an amount, an approvers list and an excluded user. It signs in u2 and stores the instance and
 * review task ids in fields that the helpers read. Expected ids come from the test directory's
 * roles, organisations and groups, so each assertion also pins that data.
 */
package com.valvotor.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvotor.itc.chita.bean.Participant;
import com.valvotor.itc.chita.exception.BusinessException;
import com.valvotor.itc.dto.sec.SecProcRoute.VisibleType;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.todo.bean.ActivityDefineWithOption;
import com.valvotor.workflow.service.core.ActivityParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SelectUserTest extends WebTestBase {
	@Autowired
	ActivityParseUser activityParseUser;
	private String procInstId;
	private String reviewId;

	/** u1 drafted, u2 is the candidate of review */
	@Before
	public void atReview() throws Exception {
		// approvers and excluded are comma-separated user lists, read below by byVariable,
		// bySource and bySourceExcept.
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("amount", 150);
		vars.put("approvers", "u2,u4");
		vars.put("excluded", "u4");
		procInstId = start("tst_flow_basic_v001", "u1", vars);
		complete("u1", task(procInstId).getId(), "{\"review\":[\"u2\"]}", "提交");
		reviewId = task(procInstId).getId();
		signIn("u2");
	}

	/**
	 * Evaluates an expression against the instance and its review task and joins the resulting ids
	 * with commas.
	 */
	private String select(String expression) {
		return ids(workflowService.selectUsers(expression, procInstId, reviewId));
	}

	@Test
	public void positionSettingSelectsTheNextUsers() throws Exception {
		// With amount 150 the condition takes the manager role rather than the logged-in u2,
		// giving u2 and u3.
		processDefService.setElementInfo("tst_flow_basic_v001", "boss", "position", "${amount > 100 ? select.byRole('manager') : select.byLoginUser()}");
		assertEquals("u2,u3", ids(workflowService.selectUsersByTaskKey(procInstId, "boss", reviewId)));
	}

	@Test
	public void directorySelections() {
		assertEquals("u3", select("${select.byUserId('u3')}"));
		assertEquals("u2,u3", select("${select.byRole('manager')}"));
		assertEquals("u2,u3", select("${select.byRoleSite('manager')}"));
		assertEquals("u1,u4", select("${select.byRoleSite('staff','ITC')}"));
		assertEquals("u3,u4", select("${select.byOrg('ITC_FIN')}"));
		assertEquals("u1,u3", select("${select.byGroup('reviewers')}"));
		assertEquals("u2,u3", select("${select.byRoleAndOrg('manager','ITC')}"));
		// An extra empty argument still filters by organisation: manager in ITC gives u2,u3 but in
		// ITC_FIN only u3. byGroupAndOrgCode finds auditors under ITC_FIN_AP and none under
		// ITC_FIN.
		assertEquals("u3", select("${select.byRoleAndOrg('manager','ITC_FIN','')}"));
		assertEquals("u4", select("${select.byGroupAndOrg('auditors','ITC_FIN','')}"));
		assertEquals("", select("${select.byGroupAndOrgCode('auditors','ITC_FIN','')}"));
		assertEquals("u4", select("${select.byGroupAndOrgCode('auditors','ITC_FIN_AP','')}"));
	}

	@Test
	public void historySelections() {
		assertEquals("u1", select("${select.byHistroicAssignee('draft')}"));
		assertEquals("u2", select("${select.byHistroicOrgAndRole('draft','manager')}"));
		assertEquals("u1", select("${select.byHistroicOrgAndGroup('draft','reviewers','')}"));
		// The JSON maps an organisation to a role, with other as the fallback. The first map
		// yields the staff users u1,u4; the second falls back to manager, giving u2,u3.
		assertEquals("u1,u4", select("${select.byHistroicOrgAndSpecRole('draft','{\"ITC_IT\":\"staff\",\"other\":\"manager\"}')}"));
		assertEquals("u2,u3", select("${select.byHistroicOrgAndSpecRole('draft','{\"ITC_FIN\":\"staff\",\"other\":\"manager\"}')}"));
		assertEquals("u4", select("${select.byHistroicOrgAndSpecGroup('draft','{\"ITC_IT\":\"auditors\"}')}"));
		// no finished draft yet: the candidate of the running task decides
		assertEquals("u2", select("${select.byHistroicOrgAndRole('review','manager')}"));
	}

	@Test
	public void instanceSelections() {
		// byPreTaskCandidate and byLoginUser both give u2, the review candidate and the signed-in
		// user. An unknown variable gives no users rather than an error.
		assertEquals("u2", select("${select.byPreTaskCandidate()}"));
		assertEquals("u2", select("${select.byLoginUser()}"));
		assertEquals("u2,u4", select("${select.byVariable('approvers')}"));
		assertEquals("", select("${select.byVariable('nobody')}"));
		// starterSelectUser gives u1, the instance's starter.
		assertEquals("u1", select("${select.byInterface('starterSelectUser')}"));
	}

	@Test
	public void visibilityFollowsTheSettings() {
		// The default is V_USER, isvisible2dept=1 gives V_DEPT, and isvisible2site=1 on top of it
		// gives V_SITE. Both settings are set back to 0 at the end.
		assertEquals(VisibleType.V_USER, workflowService.getVisibleTypeByTaskId(reviewId));
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "isvisible2dept", "1");
		assertEquals(VisibleType.V_DEPT, workflowService.getVisibleTypeByTaskId(reviewId));
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "isvisible2site", "1");
		assertEquals(VisibleType.V_SITE, workflowService.getVisibleTypeByTaskId(reviewId));
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "isvisible2site", "0");
		processDefService.setElementInfo("tst_flow_basic_v001", "review", "isvisible2dept", "0");
	}

	/** the participants the user-pool formula of the next task's node settings gives */
	private String pool(String formula) throws Exception {
		// Upserts the boss row of wf_node_conf with the formula, so each call replaces the
		// previous formula.
		jdbcTemplate.update("merge into wf_node_conf key(process_def_key, node_def_key) values ('tst_flow_basic', 'boss', '总经理审批', ?, 'N', 'Y', 'N')",
				formula);
		WFBean bean = new WFBean();
		bean.setCurrentTaskId(reviewId);
		// The next activities are resolved from the review task in the bean; the first must be
		// boss, and its participants come from the formula.
		List<ActivityDefineWithOption> next = workflowService.getNextActivitiesMaybeArrived(bean);
		assertEquals("boss", next.get(0).getActivityDefine().getId());
		assertTrue(next.get(0).getExtendAttribute().isMultiSelect());
		List<String> ids = new ArrayList<String>();
		for (Participant p : next.get(0).getActivityDefine().getParticipants()) {
			ids.add(p.getId());
		}
		return String.join(",", ids);
	}

	@Test
	public void userPoolFormulasGiveTheParticipants() throws Exception {
		// Pool formulas take bare arguments without quotes. bySource reads a variable through a #
		// prefix, and bySourceExcept removes the excluded list, leaving u2 out of u2,u4.
		assertEquals("u2,u3", pool("pool.byRole(manager)"));
		assertEquals("u4", pool("pool.byUserId(u4)"));
		assertEquals("u2,u3", pool("pool.byRoleSite(manager)"));
		assertEquals("u3,u4", pool("pool.byOrg(ITC_FIN)"));
		assertEquals("u1,u3", pool("pool.byGroup(reviewers)"));
		assertEquals("u2", pool("pool.byLoginUser()"));
		assertEquals("u2,u4", pool("pool.byVariable(approvers)"));
		assertEquals("u2,u4", pool("pool.bySource(#approvers)"));
		assertEquals("u2", pool("pool.bySourceExcept(#approvers,#excluded)"));
		assertEquals("u1", pool("pool.byHistroicAssignee(draft)"));
		assertEquals("u2", pool("pool.byHistroicOrgAndRole(draft,manager,N)"));
		assertEquals("u1", pool("pool.byHistroicOrgAndGroup(draft,reviewers,N)"));
		assertEquals("u1", pool("pool.byInterface(starterSelectUser)"));
		// The instance id is passed as a long, so Long.parseLong requires it to be numeric; a
		// formula without arguments leaves param1 unset.
		assertNull(activityParseUser.getUserRequestContext("pool.byLoginUser()", Long.parseLong(procInstId)).getParameter("param1"));
	}

	@Test
	public void queryTypePicksTheOneOrganizationVariant() throws Exception {
		// Passing N gives the same result as leaving the type out, while AO finds no one in both
		// cases here.
		assertEquals("u4", pool("pool.byGroupAndOrg(auditors,ITC_FIN,N)"));
		assertEquals("", pool("pool.byGroupAndOrg(auditors,ITC_FIN,AO)"));
		assertEquals("u3", pool("pool.byRoleAndOrg(manager,ITC_FIN,N)"));
		assertEquals("u3", pool("pool.byRoleAndOrg(manager,ITC_FIN)"));
		assertEquals("u4", pool("pool.byGroupAndOrg(auditors,ITC_FIN)"));
		assertEquals("", pool("pool.byRoleAndOrg(manager,ITC_IT_NONE,AO)"));
	}

	@Test
	public void bySourceRefusesAnEmptyList() throws Exception {
		// An empty source list is refused with a BusinessException carrying this message instead
		// of giving no participants.
		try {
			pool("pool.bySource(#nothing)");
			fail();
		} catch (BusinessException e) {
			assertEquals("参与人列表不能为空！", e.getMessage());
		}
	}

	/**
	 * Joins the ids with commas; an empty list gives an empty string.
	 */
	private static String ids(List<SecureUser> users) {
		List<String> ids = new ArrayList<String>();
		for (SecureUser u : users) {
			ids.add(u.getId());
		}
		return String.join(",", ids);
	}
}
