/*
 * Serializable holder of one voter's opinion in a multi-instance task, with the task definition
 * key and task id set beside it; only the opinion can be read back.
 */
package com.valvotor.workflow.bean;

import java.io.Serializable;

/**
 * 多实例（会签）任务中一个审批人的一票
 */
public class MutiInstanceVote implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Opnion {
		AGREE, DISAGREE
	}

	private Opnion opnion;
	private String taskDefKey;
	private String taskId;

	public Opnion getOpnion() {
		return opnion;
	}

	public void setOpnion(Opnion opnion) {
		this.opnion = opnion;
	}

	public void setTaskDefKey(String taskDefKey) {
		this.taskDefKey = taskDefKey;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
