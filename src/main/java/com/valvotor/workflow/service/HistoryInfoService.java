/*
 * Answers history questions about one process instance from Activiti's history service and the
 * approval record table. Rollback and stop marks are historic variables named
 * __dorollback_<taskId>__ or __dostop_<taskId>__ holding the string true; getTrueFlags collects
 * those names so the task queries can drop or detect marked tasks. getPreviousTasks builds the
 * completed-task list that the de-duplicating and per-step assignee queries reuse.
 */
package com.valvotor.workflow.service;

import com.valvotor.workflow.bean.WfComment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程历史：已完成的任务、各环节的办理人、回退与终止标记、审批记录
 */
@Service
public class HistoryInfoService {
	@Autowired
	HistoryService historyService;
	@Autowired
	WfCommentService wfCommentService;

	/**
	 * Read-only view that forwards each getter to the wrapped historic task.
	 */
	public static class HistoricTask {
		private HistoricTaskInstance t;

		public HistoricTask(HistoricTaskInstance t) {
			this.t = t;
		}

		public String getId() {
			return t.getId();
		}

		public String getName() {
			return t.getName();
		}

		public String getTaskDefinitionKey() {
			return t.getTaskDefinitionKey();
		}

		public String getProcessInstanceId() {
			return t.getProcessInstanceId();
		}

		public String getAssignee() {
			return t.getAssignee();
		}

		public String getOwner() {
			return t.getOwner();
		}

		public Date getStartTime() {
			return t.getStartTime();
		}

		public Date getEndTime() {
			return t.getEndTime();
		}

		public Long getDurationInMillis() {
			return t.getDurationInMillis();
		}
	}

	/** 已完成（未被回退、终止）的任务，按完成先后排列 */
	public List<HistoricTask> getPreviousTasks(String procInstId) {
		Set<String> flags = getTrueFlags(procInstId);
		List<HistoricTask> res = new ArrayList<HistoricTask>();
		for (HistoricTaskInstance t : historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstId)
				.finished().orderByHistoricTaskInstanceEndTime().asc().orderByTaskId().asc().list()) {
			// A task ended by rollback or stop is dropped, so only work that moved the flow
			// forward is listed.
			if (!flags.contains("__dorollback_" + t.getId() + "__") && !flags.contains("__dostop_" + t.getId() + "__")) {
				res.add(new HistoricTask(t));
			}
		}
		return res;
	}

	/** 已完成的任务，最近的在前，每个环节只出现一次 */
	public List<HistoricTask> getFakePreviousTasks(String procInstId) {
		List<HistoricTask> res = new ArrayList<HistoricTask>();
		Set<String> keys = new HashSet<String>();
		List<HistoricTask> done = getPreviousTasks(procInstId);
		// Walking backwards and keeping the first task seen per definition key yields the latest
		// run of each step; for apply, approve, apply the result is the second apply, then
		// approve.
		for (int i = done.size() - 1; i >= 0; i--) {
			if (keys.add(done.get(i).getTaskDefinitionKey())) {
				res.add(done.get(i));
			}
		}
		return res;
	}

	/** 各流程实例中某一已完成环节的办理人，多人以逗号分隔 */
	public Map<String, String> getTaskAuditUser(List<String> procInstIds, String taskKey) {
		Map<String, String> res = new HashMap<String, String>();
		for (String procInstId : procInstIds) {
			// The linked set drops repeat assignees but keeps completion order; an instance where
			// the step had no assignee gets no map entry.
			Set<String> users = new LinkedHashSet<String>();
			for (HistoricTask t : getPreviousTasks(procInstId)) {
				if (taskKey.equals(t.getTaskDefinitionKey()) && t.getAssignee() != null) {
					users.add(t.getAssignee());
				}
			}
			if (!users.isEmpty()) {
				res.put(procInstId, StringUtils.join(users, ","));
			}
		}
		return res;
	}

	/** 当前任务是否由回退到达：最近结束的任务带有回退标记 */
	public boolean isRollBacked(String procInstId, String taskDefKey) {
		List<HistoricTaskInstance> done = historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstId)
				.finished().orderByHistoricTaskInstanceEndTime().desc().orderByTaskId().desc().list();
		// Only the most recently ended task is checked, newest end time first and highest task id
		// on ties; with no finished task the answer is false.
		return !done.isEmpty() && getTrueFlags(procInstId).contains("__dorollback_" + done.get(0).getId() + "__");
	}

	/** 流程实例是否被终止 */
	public boolean isStoped(String procInstId) {
		for (String flag : getTrueFlags(procInstId)) {
			if (flag.startsWith("__dostop_")) {
				return true;
			}
		}
		return false;
	}

	/** 审批记录，最早的在前 */
	public List<WfComment> getHistoryComment(String procInstId) {
		return wfCommentService.queryWfComments(procInstId);
	}

	private Set<String> getTrueFlags(String procInstId) {
		Set<String> res = new HashSet<String>();
		for (HistoricVariableInstance v : historyService.createHistoricVariableInstanceQuery().processInstanceId(procInstId)
				.list()) {
			// Only the string true counts; a Boolean true is not equal to it and is not collected.
			if ("true".equals(v.getValue())) {
				res.add(v.getVariableName());
			}
		}
		return res;
	}
}
