/*
 * Reads and writes approval records in wf_comment through Spring's JdbcTemplate, mapping each row
 * to a WfComment bean.
 */
package com.valvotor.workflow.dao;

import com.valvotor.workflow.bean.WfComment;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class WfCommentDaoImpl implements WfCommentDao {
	@Autowired
	JdbcTemplate jdbcTemplate;

	@Override
	public List<WfComment> queryWfComment(String procInstId) {
		// BeanPropertyRowMapper matches underscored columns to camel-case properties, so user_id
		// fills userId; rows come in end_time order, with id breaking ties.
		return jdbcTemplate.query("SELECT user_id, task_id, proc_inst_id, message, task_name, task_key, "
				+ " start_time, end_time, duration FROM wf_comment"
				+ " WHERE proc_inst_id = ? ORDER BY end_time, id",
				new BeanPropertyRowMapper<WfComment>(WfComment.class), procInstId);
	}

	@Override
	public int insertWfComment(WfComment c) {
		// Returns the number of rows written, 1 on success; no id value is passed here.
		return jdbcTemplate.update("insert into wf_comment(user_id, task_id, proc_inst_id, message, task_name, task_key, "
				+ " start_time, end_time, duration) values(?,?,?,?,?,?,?,?,?)",
				c.getUserId(), c.getTaskId(), c.getProcInstId(), c.getMessage(), c.getTaskName(), c.getTaskKey(),
				c.getStartTime(), c.getEndTime(), c.getDuration());
	}
}
