package com.timss.tst.flow.flow.basic.v001;

import com.valvotor.workflow.task.TaskHandlerBase;
import com.valvotor.workflow.task.TaskInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A business module's task handler, found by TaskMapperImpl for task draft of tst_flow_basic_v001: it records its calls. */
public class Draft extends TaskHandlerBase {
	/**
	 * Static, so every handler instance and Review append to one list. Entries pile up across
	 * tests, so assertions use contains. The copy-on-write list lets the engine append while a
	 * test reads.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Override
	public void init(TaskInfo task) {
		calls.add("init " + task.getTaskInstId());
	}

	@Override
	public void onComplete(TaskInfo task) {
		calls.add("onComplete " + task.getTaskInstId());
	}

	@Override
	public void beforeRollback(TaskInfo task, String targetTaskDefKey) {
		calls.add("beforeRollback " + task.getTaskInstId() + " " + targetTaskDefKey);
	}

	@Override
	public void onShowAudit(String taskId) {
		calls.add("onShowAudit " + taskId);
	}
}
