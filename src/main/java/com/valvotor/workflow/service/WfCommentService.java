package com.valvotor.workflow.service;

import com.valvotor.workflow.bean.WfComment;

import java.util.List;

/**
 * Title: 评论服务接口
 */
public interface WfCommentService {
	
	/**
	 * 查询评论
	 * @param processInstanceId
	 * @return
	 */
	List<WfComment> queryWfComments(String processInstanceId);
	
	/**
	 * 新建评论
	 * @param wfComment
	 * @return
	 */
	int insertWfComment(WfComment wfComment);

}
