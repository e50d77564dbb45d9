// Stand-in for the platform: replaces the platform's home-page to-do list: keeps its items in table hp_work_item and logs each call.
package com.valvotor.homepage.service;

import com.valvotor.homepage.bean.HomepageWorkTask;
import com.valvotor.homepage.bean.ProcessFucExtParam;
import com.valvotor.homepage.bean.WorktaskBean;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class HomepageService {
	private static final Logger log = Logger.getLogger(HomepageService.class);
	@Autowired
	JdbcTemplate jdbcTemplate;

	/** a work item of its own kind (the monitor's) */
	public void create(HomepageWorkTask t, UserInfo user) {
		insert("Task", t.getFlow(), t.getProcessInstId(), null, t.getName(), t.getTypeName(), t.getStatusName(), t.getUrl(),
				userId(user));
	}

	/** a process item (draft or sub-process entry) of a business record */
	public void createProcess(String businessId, String procInstId, String typeName, String name, String status, String url,
			UserInfo user, ProcessFucExtParam ext) {
		createProcess(businessId, procInstId, typeName, name, status, url, WorktaskBean.TaskType.Main, user, ext);
	}

	public void createProcess(String businessId, String procInstId, String typeName, String name, String status, String url,
			WorktaskBean.TaskType type, UserInfo user, ProcessFucExtParam ext) {
		log.info("createProcess " + type + " " + businessId + " " + procInstId + " " + status + " " + ext);
		insert(type.name(), businessId, procInstId, null, name, typeName, status, url, userId(user));
	}

	/** one to-do entry per user of the task */
	public void Process(String taskId, String procInstId, String taskName, List<String> users, UserInfo user,
			ProcessFucExtParam ext) {
		log.info("Process " + taskId + " " + procInstId + " " + users + " " + ext);
		for (String u : users) {
			insert("Todo", null, procInstId, taskId, taskName, null, "待办", null, u);
		}
	}

	public void Process(String taskId, String procInstId, String taskName, Set<UserInfo> users, UserInfo user,
			ProcessFucExtParam ext) {
		List<String> ids = new ArrayList<String>();
		for (UserInfo u : users) {
			ids.add(userId(u));
		}
		Process(taskId, procInstId, taskName, ids, user, ext);
	}

	/** the task's to-do entries are done */
	public void DeleteProcess(String taskId, String procInstId, UserInfo user) {
		log.info("DeleteProcess " + taskId + " " + procInstId);
		jdbcTemplate.update("delete from hp_work_item where kind = 'Todo' and task_id = ?", taskId);
	}

	/** the process ended: its items show the final status */
	public void complete(String procInstId, UserInfo user, String status) {
		log.info("complete " + procInstId + " " + status);
		jdbcTemplate.update("update hp_work_item set status = ? where proc_inst_id = ?", status, procInstId);
	}

	/** removes every item of a business record or a process instance */
	public void Delete(String id, UserInfo user) {
		log.info("Delete " + id);
		jdbcTemplate.update("delete from hp_work_item where business_id = ? or proc_inst_id = ?", id, id);
	}

	private void insert(String kind, String businessId, String procInstId, String taskId, String name, String typeName,
			String status, String url, String userId) {
		jdbcTemplate.update("insert into hp_work_item(kind, business_id, proc_inst_id, task_id, name, type_name, status, url, user_id, created)"
				+ " values(?,?,?,?,?,?,?,?,?,?)", kind, businessId, procInstId, taskId, name, typeName, status, url, userId, new Date());
	}

	private String userId(UserInfo user) {
		return user == null ? null : ((UserInfoScope) user).getUserId();
	}
}
