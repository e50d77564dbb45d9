/*
 * Reads the workflow comments for a task id, and inserts single comments.
 */
package com.valvotor.workflow.dao;

import com.valvotor.workflow.bean.WfComment;

import java.util.List;

public interface WfCommentDao {
	public List<WfComment> queryWfComment(String taskId);
	public int insertWfComment(WfComment wfComment);
}
