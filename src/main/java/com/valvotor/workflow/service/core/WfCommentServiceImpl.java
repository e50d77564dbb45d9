/*
 * Passes workflow comment queries and inserts straight to the comment DAO and returns the DAO's
 * results, with a transaction only around the insert.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.workflow.bean.WfComment;
import com.valvotor.workflow.dao.WfCommentDao;
import com.valvotor.workflow.service.WfCommentService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WfCommentServiceImpl implements WfCommentService {
	@Autowired
	private WfCommentDao wfCommentDao;
	private Logger log = Logger.getLogger(WfCommentServiceImpl.class);

	@Override
	public List<WfComment> queryWfComments(String procInstId) {
		return this.wfCommentDao.queryWfComment(procInstId);
	}

	@Override
	@Transactional
	public int insertWfComment(WfComment wfComment) {
		return this.wfCommentDao.insertWfComment(wfComment);
	}

}
