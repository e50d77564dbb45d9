/*
 * Wraps the Activiti engine services and a JDBC template into one facade for starting, advancing,
 * rolling back, stopping and deleting process instances, and mirrors each step into the homepage
 * to-do service. Completing a task checks the assignee, records the comment, runs the task's
 * handler, completes the task under a per-definition lock, then assigns candidates to whatever
 * tasks become active. Rollback and stop briefly rewire the cached definition's outgoing
 * transitions toward a target activity and restore them in a finally block. Parent and child
 * instances pass candidates, business ids and comments to each other.
 */
package com.valvotor.workflow.service;

import com.google.common.collect.Lists;
import com.valvotor.homepage.bean.ProcessFucExtParam;
import com.valvotor.homepage.bean.WorktaskBean;
import com.valvotor.homepage.service.HomepageService;
import com.valvotor.itc.chita.bean.ActivityDefine;
import com.valvotor.itc.chita.bean.ExtendAttribute;
import com.valvotor.itc.chita.bean.Participant;
import com.valvotor.itc.dto.sec.SecProcRoute;
import com.valvotor.itc.dto.sec.SecProcRoute.VisibleType;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.module.service.ModuleWFConfService;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.bean.workflow.NodeConf;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.todo.bean.ActivityDefineWithOption;
import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.bean.ResultContext;
import com.valvotor.wf.service.IBizFacade;
import com.valvotor.workflow.bean.TaskDefInfo;
import com.valvotor.workflow.bean.Todo;
import com.valvotor.workflow.bean.UserExtParam;
import com.valvotor.workflow.bean.WfComment;
import com.valvotor.workflow.bean.WorkFlowExtParam;
import com.valvotor.workflow.cmd.DelExecutionCmd;
import com.valvotor.workflow.exception.WorkFlowException;
import com.valvotor.workflow.process.ProcessDefInfo;
import com.valvotor.workflow.process.ProcessDefLock;
import com.valvotor.workflow.service.core.ActivityParseUser;
import com.valvotor.workflow.task.TaskHandler;
import com.valvotor.workflow.task.TaskHandlerFactory;
import com.valvotor.workflow.task.impl.TaskInfoImpl;
import com.valvotor.workflow.utils.Utils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are all field-injected; several methods synchronize on the
 * object ProcessDefLock.getLock returns for a definition id, so reading a definition and
 * temporarily rewiring its cached activities never overlap for the same definition.
 */
@Service
public class WorkflowServiceImpl implements WorkflowService {

	/**
	 * Name of the process variable that complete fills with the map of next task keys to chosen
	 * user ids; complete writes the same text as a literal.
	 */
	public static final String TIMSS_NEXT_USERLIST = "TIMSS_NEXT_USERLIST";

	private static Logger log = Logger.getLogger(WorkflowServiceImpl.class);
	@Autowired
	public RuntimeService runtimeService;
	@Autowired
	public TaskService taskService;
	@Autowired
	public HistoryService historyService;
	@Autowired
	public RepositoryService repositoryService;

	@Autowired
	public ProcessEngine processEngine;

	@Autowired
	public JdbcTemplate jdbcTemplate;

	@Autowired
	public TaskHandlerFactory taskHandlerFactory;

	@Autowired
	public ProcessInstService processInstService;

	@Autowired
	public ProcessDefService processDefService;

	@Autowired
	public HistoryInfoService historyInfoService;
	@Autowired
	public HomepageService homepageService;
	@Autowired
	public ItcMvcService itcMvcService;
	@Autowired
	public WfCommentService wfCommentService;
	@Autowired
	ModuleWFConfService moduleWFConfService;
	/**
	 * Only setApplicationContext assigns this field, and selectUsers reads it to fetch
	 * SelectUserService, so that setter must have run before any user selection.
	 */
	private ApplicationContext appContext;

	@Autowired
	IBizFacade bizFacade;

	@Autowired
	ActivityParseUser activityParseUser;

	/**
	 * A finished historic instance with this id makes the result true; a still running or unknown
	 * id gives false.
	 */
	@Override
	public boolean isDeleted(String processInstId) {
		return !this.historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstId).finished().list()
				.isEmpty();
	}

	/**
	 * True only while the runtime still holds the instance, so an ended or deleted instance
	 * returns false.
	 */
	@Override
	public boolean isRunning(String processInstId) {
		return !this.runtimeService.createProcessInstanceQuery().processInstanceId(processInstId).list().isEmpty();
	}

	/**
	 * A fresh ProcessDefInfo is built on each call; the key must name a sequence flow or the cast
	 * fails.
	 */
	public String getConditionExpressionBySequenceDefKey(String processDefId, String sequenceDefKey) {
		ProcessDefInfo proDef = new ProcessDefInfo(this.processEngine, processDefId);
		return ((SequenceFlow) proDef.getElement(sequenceDefKey)).getConditionExpression();
	}

	/**
	 * Looks up the element by key and keeps only its id and name.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public TaskDefInfo getTaskDefInfoByTaskDefKey(String processDefId, String taskDefKey) {
		ProcessDefInfo proDef = new ProcessDefInfo(this.processEngine, processDefId);
		FlowElement task = proDef.getElement(taskDefKey);
		return new TaskDefInfo(task.getId(), task.getName());
	}

	/**
	 * Resolves the definition key through the running instance, so the instance must still be
	 * running. The element's "position" attribute is the expression that selectUsers evaluates.
	 */
	public List<SecureUser> selectUsersByTaskKey(String processInstId, String taskKey, String taskId) {
		String proDefId = getProcessByProcessInstId(processInstId).getProcessDefinitionId();
		String proDefKey = getDefKeyByDefId(proDefId);
		return selectUsers(getElementInfo(proDefKey, taskKey).get("position"), processInstId, taskId);
	}
	
	/**
	 * Derives instance id, task key and definition key from the task, then evaluates that task's
	 * "position" expression the same way selectUsersByTaskKey does.
	 */
	public List<SecureUser> selectUsersByTaskId(String taskId) {
		String processInstId = getTaskByTaskId(taskId).getProcessInstanceId();
		String taskKey = getTaskByTaskId(taskId).getTaskDefinitionKey();
		String proDefId = getProcessByProcessInstId(processInstId).getProcessDefinitionId();
		String proDefKey = getDefKeyByDefId(proDefId);
		return selectUsers(getElementInfo(proDefKey, taskKey).get("position"), processInstId, taskId);
	}
	
	/**
	 * Site visibility takes precedence over department visibility: with both flags "1" the result
	 * is V_SITE, with only isvisible2dept "1" it is V_DEPT, and with neither it stays V_USER.
	 */
	public SecProcRoute.VisibleType getVisibleTypeByTaskId(String taskId){
		SecProcRoute.VisibleType result = VisibleType.V_USER;
		String processInstId = getTaskByTaskId(taskId).getProcessInstanceId();
		String taskKey = getTaskByTaskId(taskId).getTaskDefinitionKey();
		String proDefId = getProcessByProcessInstId(processInstId).getProcessDefinitionId();
		String proDefKey = getDefKeyByDefId(proDefId);
		Map<String,String> temp = getElementInfo(proDefKey, taskKey);
		String visible2Site = temp.get("isvisible2site");
		String visible2Dept = temp.get("isvisible2dept");
		if("1".equals(visible2Site)){
			result = VisibleType.V_SITE;
		}else if("1".equals(visible2Dept)){
			result = VisibleType.V_DEPT;
		}
		
		return result;
	}

	/**
	 * Evaluates a JUEL expression that must yield a list of users. Every process variable is bound
	 * by name as an expression variable, and the bean "select" gives the expression access to the
	 * selection service, already primed with the instance and task ids. A null expression fails at
	 * the trim.
	 */
	@SuppressWarnings("unchecked")
	public List<SecureUser> selectUsers(String expression, String processInstId, String taskId) {
		expression = expression.trim();
		log.info("expression is " + expression);

		ExpressionFactory factory = ExpressionFactory.newInstance();
		SimpleContext context = new SimpleContext();
		SelectUserService selectUserService = appContext.getBean(SelectUserService.class);
		selectUserService.setProcessInstId(processInstId);
		selectUserService.setTaskId(taskId);

		Map<String, Object> scope = runtimeService.getVariables(processInstId);
		for (String key : scope.keySet()) {
			Object val = scope.get(key);

			log.info("selectUsers--> val=" + val);

			// Null variables are skipped because the value's runtime class is needed to build the
			// value expression.
			if (val != null) {
				context.setVariable(key, factory.createValueExpression(val, val.getClass()));
			}
		}
		// Bound after the process variables, so a process variable also named "select" is replaced
		// by the service.
		context.setVariable("select", factory.createValueExpression(selectUserService, SelectUserService.class));
		// The result is requested as a List and cast unchecked, so the expression must actually
		// return SecureUser elements.
		ValueExpression e = factory.createValueExpression(context, expression, List.class);
		return (List<SecureUser>) e.getValue(context);
	}

	public void setVariable(String processInstId, String name, Object value) {
		this.runtimeService.setVariable(processInstId, name, value);
	}

	public Object getVariable(String processInstId, String name) {
		return this.runtimeService.getVariable(processInstId, name);
	}

	/**
	 * Throws IndexOutOfBoundsException when no definition has this id.
	 */
	public ProcessDefinition getProcessDefinitionByDefId(String processDefId) {
		return this.repositoryService.createProcessDefinitionQuery()
				.processDefinitionId(processDefId).list().get(0);
	}

	/**
	 * Returns the active tasks of an instance, narrowed to the current user when several run in
	 * parallel. Example: three parallel tasks where the user is a candidate only on the second
	 * yields just that task. With zero or one active task the query result is returned unchanged.
	 */
	public List<Task> getActiveTasks(String processInstId) {
		log.info("start getActiveTasks. processInstId is " + processInstId);
		if (StringUtil.isEmpty(processInstId)) {
			throw new RuntimeException("processInstId is empty!");
		}
		List<Task> activeTasks = this.taskService.createTaskQuery().processInstanceId(processInstId).list();

		List<Task> result = new ArrayList<>();

		if (activeTasks.size() > 1) {
			// The user id comes from the request's user scope, so this branch needs a logged-in
			// context.
			String userId = this.itcMvcService.getUserInfoScopeDatas().getUserId();
			for (int i = 0; i < activeTasks.size(); i++) {
				Task task = activeTasks.get(i);
				List<String> candidateList = getCandidateUsers(task.getId());
				if (candidateList.contains(userId)) {
					result.add(task);
				}
			}
			
			//兼容历史数据
			if(result.size()==0){
				// When the user is a candidate on none of the parallel tasks, all of them are
				// returned so callers that take get(0) still receive a task.
				result = activeTasks;
			}

		} else {
			result = activeTasks;
		}
		log.info("getActiveTasks end. processInstId is " + processInstId);
		return result;
	}
	/**
	 * Same query as getActiveTasks without the per-user filter; an empty id is rejected before
	 * querying.
	 */
	@Override
	public List<Task> getAllActiveTasks(String processInstId) {
		if (StringUtil.isEmpty(processInstId)) {
			throw new RuntimeException("processInstId is empty!");
		}
		return this.taskService.createTaskQuery().processInstanceId(processInstId).list();
	}
	/**
	 * Upserts a delegation from one user to another: an existing pair only has its deadline
	 * replaced, otherwise a row is inserted. Returns true when a row changed; any exception is
	 * printed and turned into false.
	 */
	public boolean setDelegation(String fromUserId, String toUserId, Date deadline) {
		try {
			List<Map<String, Object>> xs = this.jdbcTemplate.queryForList(
					"select from_uid, to_uid, deadline from wf_delegation where from_uid = ? and to_uid = ?",
					fromUserId, toUserId);
			if (xs.isEmpty()) {
				if (this.jdbcTemplate.update(
						"insert into wf_delegation(from_uid, to_uid, deadline) values(?, ?, ?)",
						fromUserId, toUserId, deadline) > 0) {

					return true;
				}
			} else {
				if (this.jdbcTemplate.update(
						"update wf_delegation set deadline = ? where from_uid = ? and to_uid = ? ",
						deadline, fromUserId, toUserId) > 0) {

					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Lists users this user currently delegates to. Query errors are printed and swallowed, so the
	 * caller may get a partial or empty list.
	 */
	public List<String> getDelegationByFromUid(String fromUserId) {
		ArrayList<String> toUids = new ArrayList<String>();
		try {
			this.jdbcTemplate.query("select from_uid, to_uid, deadline from wf_delegation where from_uid = ?", new Object[] { fromUserId },
					new RowCallbackHandler() {
						public void processRow(ResultSet row) throws SQLException {
							Date deadline = row.getTimestamp("deadline");
							// A delegation counts only while its deadline is strictly in the
							// future; a null deadline never counts.
							if (deadline != null && new Date().before(deadline)) {
								toUids.add(row.getString("to_uid"));
							}
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toUids;
	}

	/**
	 * Mirror of getDelegationByFromUid: returns users who currently delegate to this user, using
	 * the same deadline rule and error handling.
	 */
	public List<String> getDelegationByToUid(String toUserId) {
		final ArrayList<String> fromUids = new ArrayList<String>();
		try {
			this.jdbcTemplate.query("select from_uid, to_uid, deadline from wf_delegation where to_uid = ?", new Object[] { toUserId },
					new RowCallbackHandler() {
						public void processRow(ResultSet row) throws SQLException {
							Date deadline = row.getTimestamp("deadline");
							if (deadline != null && new Date().before(deadline)) {
								fromUids.add(row.getString("from_uid"));
							}
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fromUids;
	}

	/**
	 * Removes every delegation the user granted. Returns false both when none existed and when the
	 * delete failed.
	 */
	public boolean deleteDelegation(String fromUserId) {
		try {
			if (this.jdbcTemplate.update("DELETE FROM wf_delegation WHERE from_uid = ?",
					fromUserId) > 0) {

				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * singleResult yields null when no active task has this id, for example after it was
	 * completed.
	 */
	public Task getTaskByTaskId(String taskId) {
		return this.taskService.createTaskQuery().taskId(taskId).singleResult();
	}

	public List<HistoryInfoService.HistoricTask> getFakePreviousTasks(String processInstId) {
		return this.historyInfoService.getFakePreviousTasks(processInstId);
	}

	public List<HistoryInfoService.HistoricTask> getPreviousTasks(String processInstId) {
		return this.historyInfoService.getPreviousTasks(processInstId);
	}

	/**
	 * A task counts as rollback-able unless the element feeding it branches. Only the first
	 * incoming flow is checked: if its source has more than one outgoing flow, such as a gateway
	 * with two exits, the result is false. A task with no incoming flow returns true.
	 */
	public boolean isRollbackable(String processDefId, String taskDefKey) {
		synchronized (ProcessDefLock.getLock(processDefId)) {
			ProcessDefInfo pdi = new ProcessDefInfo(this.processEngine, processDefId);
			List<String> seqFlows = pdi.getSequenceFlowByTargetRef(taskDefKey);
			if (seqFlows == null || seqFlows.isEmpty()) {
				return true;
			}
			SequenceFlow f = (SequenceFlow) pdi.getElement(seqFlows.get(0));
			String preTask = f.getSourceRef();
			List<String> seqs = pdi.getSequenceFlowBySourceRef(preTask);
			if (seqs.size() > 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gathers the user's own candidate tasks plus those of every user currently delegating to
	 * them. A task listing both users as candidates appears twice.
	 */
	public List<Todo> getTodos(String userId) {
		List<Todo> resList = new ArrayList<>();
		List<Todo> hisOwn = getHisOwnTodos(userId);
		resList.addAll(hisOwn);
		for (String fromUid : getDelegationByToUid(userId)) {
			List<Todo> others = getHisOwnTodos(fromUid);
			resList.addAll(others);
		}
		return resList;
	}

	public List<Todo> getHisOwnTodos(String userId) {
		List<Task> tsC = this.taskService.createTaskQuery().taskCandidateUser(userId).list();
		List<Todo> resList = new ArrayList<>();
		for (Task t : tsC) {
			resList.add(new Todo(t, userId));
		}
		return resList;
	}

	public void addCandidateUsers(String taskId, List<String> userIds) {
		for (String uid : userIds)
			this.taskService.addCandidateUser(taskId, uid);
	}

	/**
	 * Setting the assignee first and then dropping every candidate link leaves the task with no
	 * candidates, so any fallback that needs a candidate must run before this call.
	 */
	public void setAssigneeAndDeleteCandidates(String taskId, String userId) {
		this.taskService.setAssignee(taskId, userId);
		for (IdentityLink ilink : this.taskService.getIdentityLinksForTask(taskId)) {
			if (ilink.getType().equals("candidate")) {
				this.taskService.deleteUserIdentityLink(ilink.getTaskId(), ilink.getUserId(), ilink.getType());
			}
		}
	}

	/**
	 * Keeps the given user's candidate link and removes all other candidate links; assignee and
	 * owner links are left alone.
	 */
	public void deleteOtherCandidateUsers(String taskId, String userId) {
		for (IdentityLink ilink : this.taskService.getIdentityLinksForTask(taskId)) {
			if ((ilink.getType().equals("candidate")) && (!userId.equals(ilink.getUserId()))) {
				this.taskService.deleteUserIdentityLink(ilink.getTaskId(), ilink.getUserId(), ilink.getType());
			}
		}
	}

	/**
	 * Returns the user ids of the task's candidate links in the order the engine lists them; other
	 * link types are skipped.
	 */
	public List<String> getCandidateUsers(String taskId) {
		List<IdentityLink> identityLinkList = this.taskService.getIdentityLinksForTask(taskId);
		ArrayList<String> xs = new ArrayList<>();
		for (IdentityLink ilink : identityLinkList) {
			if (ilink.getType().equals("candidate"))
				xs.add(ilink.getUserId());
		}
		return xs;
	}

	/**
	 * Reads only comments of NORMAL_MESSAGE_TYPE and returns the last one in the list the engine
	 * returns, or null when there are none.
	 */
	public String getComment(String taskId) {
		List<Comment> cs = this.taskService.getTaskComments(taskId, NORMAL_MESSAGE_TYPE);
		if (cs.size() > 0) {
			return cs.get(cs.size() - 1).getFullMessage();
		}
		return null;
	}

	/**
	 * Convenience overload that passes no extension parameters.
	 */
	public boolean complete(String taskId, String assignee, String owner, final Map<String, List<String>> userIds, String message,
			boolean checkAssignee) {
		return complete(taskId, assignee, owner, userIds, message, checkAssignee, null);
	}

	/**
	 * Completes a task and routes the process onward; the whole sequence runs in one transaction.
	 * It returns false without touching anything when checkAssignee is set and the task is not
	 * among the assignee's own or delegated to-dos. After the engine completes the task, the newly
	 * active tasks receive their candidates from userIds and homepage entries, and an instance
	 * that has ended is archived and its parent resumed.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public boolean complete(String taskId, String assignee, String owner, final Map<String, List<String>> userIds, final String message,
			boolean checkAssignee, WorkFlowExtParam extParam) {
		// The formatter is used only for log timestamps.
		final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
		log.info(Utils.joinWith("//", "complete111111 ======================",
				"time is " + formatter.format(new Date())));
		log.info(Utils.joinWith("//",
				"args", taskId, assignee, owner, message, checkAssignee, "//"));

		boolean validAssignee = false;
		if (checkAssignee) {
			for (Todo t : getTodos(assignee)) {
				if (t.getTaskId().equals(taskId)) {
					validAssignee = true;
					break;
				}
			}
		} else {
			validAssignee = true;
		}
		log.info(Utils.joinWith("//", "validAssignee", validAssignee));
		if (!validAssignee) {
			log.info(Utils.joinWith("//", "validAssignee is FALSE"));
			return false;
		}
		Task task = null;
		log.info("taskService.createTaskQuery().taskId .time is " + formatter.format(new Date()));

		try {
			// Query failures are rethrown unchecked so the surrounding transaction rolls back.
			task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
		try {
			log.info(Utils.joinWith("//", "task", task.getId(), task.getTaskDefinitionKey(), task.getName()));
		} catch (Exception e) {
			log.error("------------------日志报错：查询对应的task对象-----------------");
		}

		log.info("getCandidateUsers .time is " + formatter.format(new Date()));
		// An empty assignee falls back to the first candidate; with no candidates this throws. It
		// must precede setAssigneeAndDeleteCandidates, which removes those candidates.
		if (StringUtils.isEmpty(assignee)) {
			assignee = getCandidateUsers(taskId).get(0);
		}

		log.info(Utils.joinWith("//", "assignee", assignee));

		log.info("setAssigneeAndDeleteCandidates .time is " + formatter.format(new Date()));
		setAssigneeAndDeleteCandidates(taskId, assignee);
		log.info("设置选人逻辑变量为选择值 .time is " + formatter.format(new Date()));
		// 设置选人逻辑变量为选择值
		String processInstId = task.getProcessInstanceId();
		// The whole map is stored, even when null, so selection expressions evaluated later can
		// read the chosen users.
		this.setVariable(processInstId, "TIMSS_NEXT_USERLIST", userIds);
		log.info("taskService.setOwner .time is " + formatter.format(new Date()));
		// Owner defaults to the assignee when none is given.
		String theOwner = StringUtil.isNotEmpty(owner) ? owner : assignee;
		this.taskService.setOwner(taskId, theOwner);
		log.info(Utils.joinWith("//", "theOwner", theOwner));
		log.info("addComment .time is " + formatter.format(new Date()));
		// Empty messages record nothing; non-empty ones go to the engine, the custom comment table
		// and, for a child instance, to the parent as well.
		if (StringUtil.isNotEmpty(message)) {
			this.addComment(taskId, task.getName(), task.getTaskDefinitionKey(), task.getProcessInstanceId(), message, assignee);
		}

		// TODO 供select使用，用一种算法处理多出口任务id
		log.info("setCandidateUsersToVar .time is " + formatter.format(new Date()));
		// Only a single-entry map is unambiguous enough to copy into currentTaskCandidateUser;
		// maps with several keys are skipped.
		if ((userIds != null) && (userIds.size() == 1)) {
			this.setCandidateUsersToVar(task.getProcessInstanceId(), userIds);
		}

		// 添加onComplte中业务相关代码，都应该放至Handler中
		TaskHandler handler = this.taskHandlerFactory.getHandlerByTaskId(task.getId());

		TaskInfoImpl taskInfoImpl = new TaskInfoImpl(task.getProcessInstanceId(), task.getId(), task.getTaskDefinitionKey(),
				task.getName());

		// Defaulting here guarantees the handler never receives a null extension parameter.
		extParam = (extParam == null) ? new WorkFlowExtParam() : extParam;
		taskInfoImpl.setWorkFlowExtParam(extParam);
		log.info("start onComplete. time is " + formatter.format(new Date()));
		handler.onComplete(taskInfoImpl);
		log.info("end onComplete. time is " + formatter.format(new Date()));

		// Completion takes the same lock as rollback and stop, which rewire this definition's
		// cached transitions, so the engine does not follow a temporary transition while it is in
		// place.
		synchronized (ProcessDefLock.getLock(task.getProcessDefinitionId())) {
			log.info("start taskService.complete. time is " + formatter.format(new Date()));
			this.taskService.complete(taskId);
			this.homepageService.DeleteProcess(taskId, task.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas());
			log.info("end taskService.complete. time is " + formatter.format(new Date()));
		}

		if ((userIds != null) && (userIds.size() != 0)) {
			// 判断是否有子流程，若有则不更新子流程的代办和发起实例，否则更新
			List<Task> tasks = this.taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).active().list();
			// No active task left in this instance means the flow may have entered a call
			// activity, so candidates are handed to the child instances instead.
			if (tasks.size() == 0) {
				doSubProcess(task.getProcessInstanceId(), userIds);
			} else if (tasks.size() == userIds.size()) {
				for (Task t1 : tasks) {
					log.info("current active task is " + t1.getName());
					List<String> us = userIds.get(t1.getTaskDefinitionKey());
					if ((us == null) || (us.isEmpty())) {
						log.error("流程办理人为空");
					} else {
						addCandidateUsers(t1.getId(), us);
						log.info("userinfo is " + this.itcMvcService.getUserInfoScopeDatas());
						Set<UserInfo> userSet = new HashSet<>();

						// Users with site-specific data in extParam are resolved to full UserInfo
						// objects; if any resolve, the homepage receives them instead of the plain
						// id list.
						if ((extParam != null) && (extParam.getUserDataMap() != null)) {
							for (String userid : us) {
								UserExtParam userParam = extParam.getUserDataMapId(userid);
								if (userParam != null) {
									userSet.add(this.itcMvcService.getUserInfo(userid, userParam.getSiteId()));
								}
							}
						}
						VisibleType visibleType = getVisibleTypeByTaskId(t1.getId());
						ProcessFucExtParam extParam2 = new ProcessFucExtParam();
						extParam2.setVisibleType(visibleType);
						// For a child instance, the parent's parentBusinessId variable marks the
						// homepage entry as belonging to a sub process; a missing value is only
						// logged.
						HistoricProcessInstance historicProcessInstance = this.historyService
								.createHistoricProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).list().get(0);
						String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
						if (StringUtils.isNotBlank(superProcessInstanceId)) {
							Object parentBusinessId = this.getVariable(superProcessInstanceId, "parentBusinessId");
							if ((parentBusinessId == null) || (StringUtils.isBlank(parentBusinessId.toString()))) {
								log.error("父流程id" + parentBusinessId + "中没有找到关联的业务id");
							} else {
								extParam2.setHasSubProcess(true);
								extParam2.setParentBusinessId(parentBusinessId.toString());
							}
						}
						if (userSet.isEmpty()) {
							this.homepageService.Process(t1.getId(), t1.getProcessInstanceId(), t1.getName(),
									us, this.itcMvcService.getUserInfoScopeDatas(), extParam2);
						} else {
							this.homepageService.Process(t1.getId(), t1.getProcessInstanceId(), t1.getName(),
									userSet, this.itcMvcService.getUserInfoScopeDatas(), extParam2);
						}
						log.info(Utils.joinWith("//", t1.getTaskDefinitionKey(), us));
					}
				}
			} else {
				// Otherwise the active tasks are treated as instances of the first task's key, and
				// the i-th task gets the i-th user. Example: three "approve" tasks with
				// {"approve":[u1,u2,u3]} give u1, u2, u3 in turn; the list must hold at least as
				// many users as there are tasks.
				List<String> us = userIds.get(tasks.get(0).getTaskDefinitionKey());
				if ((us != null) && (us.size() != 0)) {
					int i = 0;
					for (Task t1 : tasks) {
						log.info("current active task is " + t1.getName());
						List<String> usList = new ArrayList<>();
						usList.add(us.get(i));
						addCandidateUsers(t1.getId(), usList);

						VisibleType visibleType = getVisibleTypeByTaskId(t1.getId());
						ProcessFucExtParam extParam2 = new ProcessFucExtParam();
						extParam2.setVisibleType(visibleType);

						this.homepageService.Process(t1.getId(), t1.getProcessInstanceId(), t1.getName(),
								usList, this.itcMvcService.getUserInfoScopeDatas(), extParam2);
						i++;
					}
				}
			}

		} else {
			log.info(Utils.joinWith("//", "userIds is empty"));
		}
		// Once the runtime no longer holds the instance it has ended: its homepage entry is closed
		// with a fixed status text and the parent instance, if any, continues.
		List<ProcessInstance> list = this.runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
		if ((list == null) || (list.size() == 0)) {
			this.homepageService.complete(task.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas(), "已归档");
			doParentProcess(task.getProcessInstanceId());
		}
		log.info(Utils.joinWith("//", "complete true",
				"time is " + formatter.format(new Date())));
		return true;
	}

	/**
	 * Resolves the definition through the running instance, so it requires a running instance id.
	 */
	public List<String> getNextTaskDefKeys(String processInstId, String taskDefKey) {
		String processDefId = getProcessByProcessInstId(processInstId).getProcessDefinitionId();
		log.info("getNextTaskDefKeys =======================");
		return getNextTaskDefKeys(processInstId, processDefId, taskDefKey);
	}

	/**
	 * Walks the model from a node to the user tasks or call activities that could come next. A
	 * single outgoing flow is followed through intermediate elements until a user task or call
	 * activity is found, and an end event gives an empty list. A user task with several outgoing
	 * flows returns every target as parallel branches. Otherwise each flow's condition is
	 * evaluated against the process variables and the first true one decides. Monitors are
	 * reentrant, so the recursive calls can take the same lock again.
	 */
	private List<String> getNextTaskDefKeys(String processInstId, String processDefId, String taskDefKey) {
		log.info("processInstId:" + processInstId + "### processDefId : " + processDefId
				+ "### taskDefKey:" + taskDefKey);
		String curNode = taskDefKey;
		log.info("curNode >>> " + curNode);
		synchronized (ProcessDefLock.getLock(processDefId)) {
			ProcessDefInfo pdi = new ProcessDefInfo(this.processEngine, processDefId);
			List<String> flows = pdi.getSequenceFlowBySourceRef(curNode);
			if ((flows != null) && (flows.size() == 1)) {
				SequenceFlow flow = (SequenceFlow) pdi.getElement(flows.get(0));
				FlowElement target = pdi.getElement(flow.getTargetRef());
				if (target instanceof UserTask) {
					log.info("returnNode >>> " + target.getId());
					return Arrays.asList(target.getId());
				}
				if (target instanceof EndEvent) {
					log.info("returnNode >>> EndEvent null");
					// An end event yields an empty list, meaning no further task.
					return Arrays.asList(new String[0]);
				}
				if (target instanceof CallActivity) {
					log.info("returnNode >>> " + target.getId());
					return Arrays.asList(target.getId());
				}
				log.info("goon >>> ");
				return getNextTaskDefKeys(processInstId, processDefId, target.getId());
			}
			FlowElement me = pdi.getElement(curNode);
			if (me instanceof UserTask) {
				log.info("enter concurrent tasks >>> ");
				ArrayList<String> targets = new ArrayList<>();
				for (String f : flows) {
					String concurrentTask = ((SequenceFlow) pdi.getElement(f)).getTargetRef();
					targets.add(concurrentTask);
					log.info("concurrent tasks >>> " + concurrentTask);
				}
				return targets;
			}
			log.info("exclusive gateway >>> ");

			// Example: gateway flows ${amount>1000} to B and ${amount<=1000} to C with amount 500
			// returns [C]. A true flow leading to anything other than a user task, exclusive
			// gateway or call activity is passed over and the loop goes on.
			for (String f : flows) {
				SequenceFlow sf = (SequenceFlow) pdi.getElement(f);
				try {
					log.info("try condition>>> " + sf.getConditionExpression());
					if ((Boolean) Utils.getValueFromEL(this.runtimeService.getVariables(processInstId),
							sf.getConditionExpression(), boolean.class)) {
						log.info("condition pass>>> " + sf.getConditionExpression());
						FlowElement flowElement = pdi.getElement(sf.getTargetRef());
						if (flowElement instanceof UserTask) {
							log.info("retutnNode >>> " + sf.getTargetRef());
							return Arrays.asList(sf.getTargetRef());
						}
						if (flowElement instanceof ExclusiveGateway) {
							log.info("goon gw >>> " + sf.getTargetRef());
							return getNextTaskDefKeys(processInstId, processDefId, sf.getTargetRef());
						}
						if (flowElement instanceof CallActivity) {
							log.info("returnNode >>> " + sf.getTargetRef());
							return Arrays.asList(sf.getTargetRef());
						}
					}
				} catch (Throwable t) {
					log.info("exclusive gateway condition error>>> " + t);
				}
			}

			log.info("returnNode >>> null exception");
			// Reached when no condition held; callers receive an empty list.
			return Arrays.asList(new String[0]);
		}
	}

	public InputStream getDiagramByProcessDefinitionKey(String processDefKey) {
		return this.processDefService.getDiagramByDefinitionKey(processDefKey);
	}

	/**
	 * A running instance gets the instance diagram with highlighting; an ended one falls back to
	 * its definition's plain diagram found through history, which throws if the id is unknown
	 * there too.
	 */
	public InputStream getDiagramByProcessInstId(String processInstId, ProcessInstService.HighlightStyle style) {
		ProcessInstance processInstance = getProcessByProcessInstId(processInstId);
		if (processInstance != null) {
			return this.processInstService.getDiagram(processInstId, style);
		}
		HistoricProcessInstance historicProcessInstance = this.historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstId).list().get(0);
		String processDefKey = this.processDefService.getDefKeyByDefId(historicProcessInstance.getProcessDefinitionId());
		return getDiagramByProcessDefinitionKey(processDefKey);
	}

	/**
	 * Checks the runtime first and then history, so ended instances still resolve; an id absent
	 * from both throws.
	 */
	public String getDefKeyByProcessInstId(String processInstanceId) {
		List<ProcessInstance> list = this.runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).list();
		if ((list == null) || (list.size() == 0)) {
			return getDefKeyByDefId(this.historyService.createHistoricProcessInstanceQuery()
					.processInstanceId(processInstanceId).list().get(0).getProcessDefinitionId());
		}
		return getDefKeyByDefId(list.get(0).getProcessDefinitionId());
	}

	public String getDefKeyByDefId(String processDefId) {
		return this.processDefService.getDefKeyByDefId(processDefId);
	}

	public ProcessInstance getProcessByProcessInstId(String processInstanceId) {
		return this.runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
	}

	/**
	 * Matches every key that starts with the given base followed by "_v" and takes the first in
	 * descending key-string order. Throws when nothing matches.
	 */
	public String queryForLatestProcessDefKey(String processDefKeyWithoutVersion) {
		log.info("processDefKey is " + processDefKeyWithoutVersion);
		List<ProcessDefinition> pdfs = this.repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionKeyLike(processDefKeyWithoutVersion + "_v%")
				.orderByProcessDefinitionKey().desc()
				.list();

		return pdfs.get(0).getKey();
	}

	/**
	 * Takes the id of the newest deployed version of exactly this key; throws when the key is
	 * unknown.
	 */
	public String queryForLatestProcessDefId(String processDefKey) {
		return this.repositoryService.createProcessDefinitionQuery().processDefinitionKey(processDefKey)
				.latestVersion()
				.list().get(0).getId();
	}

	/**
	 * Starts the newest version of the key, makes the starter a candidate on every first task,
	 * stores the starter in "__starter__", and only then runs each task handler's init. Init
	 * therefore sees both the candidates and the starter variable. A null variables map is
	 * replaced by an empty one.
	 */
	public ProcessInstance startLatestProcessInstanceByDefKey(String processDefKey, String starter, Map<String, Object> variables)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		long startTime = System.currentTimeMillis();

		log.info("startProcessInstanceWithLatestVersion=========== " + processDefKey + " " + starter);
		if (variables == null) {
			variables = new HashMap<>();
		}
		ProcessInstance p = this.runtimeService.startProcessInstanceByKey(processDefKey, variables);
		log.info("startProcessInstanceWithLatestVersion is success. processInstId is " + p.getProcessInstanceId());

		List<Task> ts = this.taskService.createTaskQuery().processInstanceId(p.getProcessInstanceId()).active().list();
		log.info("task number>>" + ts.size());

		for (Task task : ts) {
			addCandidateUsers(task.getId(), Arrays.asList(starter));
			log.info("addCandidateUsers>>" + task.getId());
		}

		setVariable(p.getProcessInstanceId(), "__starter__", starter);

		for (Task task : ts) {
			log.info("startProcessInstanceWithLatestVersion " + task.getId());
			TaskHandler handler = this.taskHandlerFactory.getHandlerByTaskId(task.getId());
			log.info(" before init " + handler);
			handler.init(new TaskInfoImpl(task.getProcessInstanceId(), task.getId(), task.getTaskDefinitionKey(), task.getName()));
			log.info("after init" + handler);
		}
		long endTime = System.currentTimeMillis();

		log.info("startProcessInstanceWithLatestVersion end. procInstId is " + p.getProcessInstanceId()
				+ ". starter is " + starter);

		log.info("duration is " + (endTime - startTime));
		return p;
	}

	public Map<String, String> getElementInfo(String processDefKey, String elementKey) {
		return this.processDefService.getElementInfo(processDefKey, elementKey);
	}

	/**
	 * Derives both keys from a live task, so the task must still be active.
	 */
	public Map<String, String> getElementInfo(String taskId) {
		Task task = getTaskByTaskId(taskId);
		String elementKey = task.getTaskDefinitionKey();
		String processDefKey = getProcessDefinitionByDefId(task.getProcessDefinitionId()).getKey();
		return this.processDefService.getElementInfo(processDefKey, elementKey);
	}

	@Override
	public int setElementInfo(String processDefKey, String elementKey, String propertyName, String propertyValue) {
		return this.processDefService.setElementInfo(processDefKey, elementKey, propertyName, propertyValue);
	}

	/**
	 * The task that is moved back is the first one getActiveTasks returns for the current user,
	 * and the single userId becomes the candidate of the task that results.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ActivityImpl rollback(String processInstId, String destTaskKey, String message, String assignee, String owner, String userId) {
		String curTaskId = getActiveTasks(processInstId).get(0).getId();
		List<String> userIds = new ArrayList<>();
		userIds.add(userId);
		return _rollback(curTaskId, destTaskKey, message, assignee, owner, userIds);
	}

	/**
	 * Moves every active task of the instance: the task with curTaskId goes to destTaskKey and any
	 * other parallel task to an activity whose id is "end". For each task the current activity's
	 * outgoing transitions are swapped for one temporary transition, the task is completed along
	 * it, and the originals are restored. Afterwards, inactive child executions are deleted and
	 * the new active task gets userIds as candidates. The last destination found is returned.
	 */
	private ActivityImpl _rollback(String curTaskId, String destTaskKey, String message, String assignee, String owner, List<String> userIds) {
		Task taskEntity = this.taskService.createTaskQuery().taskId(curTaskId).singleResult();

		String processDefinitionId = taskEntity.getProcessDefinitionId();
		ActivityImpl currActiviti = null;
		ActivityImpl destActiviti = null;
		synchronized (ProcessDefLock.getLock(processDefinitionId)) {
			// The cached deployed definition is shared by all instances of it, which is why the
			// rewiring happens inside the definition lock.
			ProcessDefinitionEntity def = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.repositoryService).getDeployedProcessDefinition(processDefinitionId);
			List<ActivityImpl> activitiList = def.getActivities();

			List<Task> tasks = getAllActiveTasks(taskEntity.getProcessInstanceId());
			for (Task task : tasks) {
				// Counts how many of the two activities have been found; the scan stops once both
				// are.
				int sign = 0;
				String nextTaskKey = curTaskId.equals(task.getId()) ? destTaskKey : "end";
				for (ActivityImpl activityImpl : activitiList) {
					if (task.getTaskDefinitionKey().equals(activityImpl.getId())) {
						currActiviti = activityImpl;
						sign++;
					} else if (nextTaskKey.equals(activityImpl.getId())) {
						destActiviti = activityImpl;
						sign++;
					}

					if (sign == 2) {
						break;
					}

				}

				log.info("//-->currActiviti activityImpl.getId():" + currActiviti.getId());
				log.info("//-->destActiviti activityImpl.getId():" + destActiviti.getId());

				// Copied before clearing so the original routing can be put back in the finally
				// block.
				List<PvmTransition> hisPvmTransitionList = new ArrayList<>();
				for (PvmTransition pvmTransition : currActiviti.getOutgoingTransitions()) {
					hisPvmTransitionList.add(pvmTransition);
				}

				currActiviti.getOutgoingTransitions().clear();

				// The engine leaves the activity through its only outgoing transition, so
				// completion lands on destActiviti.
				TransitionImpl newTransitionImpl = currActiviti.createOutgoingTransition();
				log.info("create outgoing transition for curr activiti:" + currActiviti.getId());

				newTransitionImpl.setDestination(destActiviti);
				log.info("set destination activiti:" + destActiviti.getId());

				try {
					// Resolved only once: after the first task, the chosen assignee is reused for
					// every further parallel task.
					if (StringUtils.isEmpty(assignee)) {
						assignee = getCandidateUsers(task.getId()).get(0);
					}

					log.info(Utils.joinWith("//", "assignee", assignee));

					setAssigneeAndDeleteCandidates(task.getId(), assignee);
					String theOwner = StringUtil.isNotEmpty(owner) ? owner : assignee;
					this.taskService.setOwner(task.getId(), theOwner);
					log.info(Utils.joinWith("//", "theOwner", theOwner));

					// Stores a per-task marker variable named from the current task id before the
					// task is completed.
					this.runtimeService.setVariable(taskEntity.getProcessInstanceId(),
							"__dorollback_" + taskEntity.getId() + "__", "true");

					// Only the task being rolled back gets the comment and the handler's
					// beforeRollback; the other parallel tasks only lose their homepage entries.
					if (curTaskId.equals(task.getId())) {
						addComment(task.getId(), task.getName(), task.getTaskDefinitionKey(), taskEntity.getProcessInstanceId(), message, assignee);

						TaskHandler handler = this.taskHandlerFactory.getHandlerByTaskId(task.getId());
						TaskInfoImpl taskInfoImpl = new TaskInfoImpl(task.getProcessInstanceId(), task.getId(), task.getTaskDefinitionKey(),
								task.getName());

						handler.beforeRollback(taskInfoImpl, nextTaskKey);
						this.homepageService.DeleteProcess(task.getId(), task.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas());
					} else {
						this.homepageService.DeleteProcess(task.getId(), task.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas());
					}

					this.taskService.complete(task.getId());
					log.info("task rollback");
				} finally {
					// Runs even if completion fails: the temporary transition leaves the target's
					// incoming list and the saved transitions replace it, so other instances see
					// the original model.
					destActiviti.getIncomingTransitions().remove(newTransitionImpl);
					currActiviti.getOutgoingTransitions().clear();
					currActiviti.getOutgoingTransitions().addAll(hisPvmTransitionList);
				}

				// 删除任务历史
				deleteActivityHistoryAfterActivityId(task.getProcessInstanceId(), nextTaskKey);
			}
			// Inactive executions other than the instance root are removed with a custom command
			// after parallel branches were pulled back.
			List<Execution> executions = this.runtimeService.createExecutionQuery()
					.processInstanceId(taskEntity.getProcessInstanceId()).orderByProcessInstanceId().desc().list();

			if ((executions != null) && (executions.size() != 0)) {

				TaskServiceImpl taskServiceImpl = (TaskServiceImpl) this.taskService;
				for (Execution execution : executions) {
					ExecutionEntity executionEntity = (ExecutionEntity) execution;
					if ((!executionEntity.isActive()) && (!executionEntity.getId().equals(executionEntity.getProcessInstanceId()))) {
						taskServiceImpl.getCommandExecutor().execute(new DelExecutionCmd(execution.getId()));
					}
				}

			}

			// The task created by the rollback is taken from the filtered active list and receives
			// every given user as a candidate plus a homepage entry with the site-route flag set.
			Task task = getActiveTasks(taskEntity.getProcessInstanceId()).get(0);
			String taskId = task.getId();
			ArrayList<String> us = new ArrayList<>();

			for (String userId : userIds) {
				this.taskService.addCandidateUser(taskId, userId);
				us.add(userId);
			}

			VisibleType visibleType = getVisibleTypeByTaskId(taskId);
			ProcessFucExtParam extParam2 = new ProcessFucExtParam();
			extParam2.setVisibleType(visibleType);
			extParam2.setSiteGetRoute(true);
			this.homepageService.Process(taskId, task.getProcessInstanceId(), task.getName(),
					us, this.itcMvcService.getUserInfoScopeDatas(), extParam2);

			return destActiviti;
		}

	}

	/**
	 * Throws when history has no instance with this id.
	 */
	public HistoricProcessInstance getHistoricProcessInstanceBypInstanceId(String processInstanceId) {
		return this.historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId).list()
				.get(0);
	}

	/**
	 * Finds the earliest run of the activity in the instance and deletes every activity history
	 * row of the instance that started strictly later. Throws if the activity never ran in this
	 * instance.
	 */
	public void deleteActivityHistoryAfterActivityId(String procInstId, String activityId) {
		HistoricActivityInstance instance = this.historyService
				.createHistoricActivityInstanceQuery().processInstanceId(procInstId).activityId(activityId)
				.orderByHistoricActivityInstanceStartTime().asc().list().get(0);
		int i = this.jdbcTemplate.update("delete from ACT_HI_ACTINST where proc_inst_id_ = ? and (start_time_ > ? )",
				procInstId, instance.getStartTime());
		log.info(String.format("流程实例id：%s  流程定义id：%s taskId:%s tsakKey:%s 删除该节点后面的 %s 个节点", procInstId, instance.getProcessDefinitionId(), instance.getId(),
				instance.getActivityId(), i));
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appContext = applicationContext;
	}

	/**
	 * Logs the acting user, deletes the instance through processInstService, then removes its
	 * homepage entries; both run in one transaction.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(String processInstId, String reason) {
		log.info("delete process. processInstId is " + processInstId + ". reason is " + reason
				+ ". person is " + this.itcMvcService.getUserInfoScopeDatas().getUserId());
		this.processInstService.delete(processInstId, reason);

		this.homepageService.Delete(processInstId, this.itcMvcService.getUserInfoScopeDatas());
	}

	/**
	 * Comment type used both when writing comments and when reading them back in getComment.
	 */
	public static String NORMAL_MESSAGE_TYPE = "NORMAL_MESSAGE_TYPE";

	/**
	 * Ends an instance from the given task by routing it to the activity with id "end". Other
	 * active tasks are completed and deleted first, then the same temporary-transition technique
	 * as rollback is used on the remaining task. The homepage entry is closed with a fixed status
	 * text before the engine completes the task, and the parent instance is resumed afterwards.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void stopProcess(String curTaskId, String assignee, String owner, String message) {
		String destTaskKey = "end";

		Task taskEntity = this.taskService.createTaskQuery().taskId(curTaskId).singleResult();
		String taskKey = taskEntity.getTaskDefinitionKey();
		String processDefinitionId = taskEntity.getProcessDefinitionId();
		ActivityImpl currActiviti = null;
		ActivityImpl destActiviti = null;

		synchronized (ProcessDefLock.getLock(processDefinitionId)) {
			// 第一步先判断是不是多实例，如果是，那么结束掉其他实例
			List<Task> tasks = getAllActiveTasks(taskEntity.getProcessInstanceId());
			// Re-queries on each pass because completing a task can create new ones; the loop ends
			// only when exactly one active task remains.
			if (tasks != null && tasks.size() > 1) {
				while (true) {
					tasks = getAllActiveTasks(taskEntity.getProcessInstanceId());
					if (tasks.size() == 1) {
						break;
					}
					for (Task t : tasks) {
						if (!t.getId().equals(curTaskId)) {
							log.info("delete task. taskId is " + t.getId() + ". taskName is " + t.getName());
							this.taskService.complete(t.getId());
							this.taskService.deleteTask(t.getId(), true);
							this.homepageService.DeleteProcess(t.getId(), t.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas());
						}
					}
				}
			}
			// 第二步，其余逻辑和rollback一致
			ProcessDefinitionEntity def = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.repositoryService).getDeployedProcessDefinition(processDefinitionId);
			List<ActivityImpl> activitiList = def.getActivities();
			int sign = 0;
			// Same two-target scan as rollback: the current task's activity and the activity with
			// id "end".
			for (ActivityImpl activityImpl : activitiList) {
				if (taskKey.equals(activityImpl.getId())) {
					currActiviti = activityImpl;
					sign++;
				} else if (destTaskKey.equals(activityImpl.getId())) {
					destActiviti = activityImpl;
					sign++;
				}

				if (sign == 2) {

					break;
				}

			}

			log.info("//-->currActiviti activityImpl.getId():" + currActiviti.getId());
			log.info("//-->destActiviti activityImpl.getId():" + destActiviti.getId());

			// Saved so the finally block can restore the definition's original routing.
			List<PvmTransition> hisPvmTransitionList = new ArrayList<>();
			for (PvmTransition pvmTransition : currActiviti.getOutgoingTransitions()) {
				hisPvmTransitionList.add(pvmTransition);
			}

			currActiviti.getOutgoingTransitions().clear();

			TransitionImpl newTransitionImpl = currActiviti.createOutgoingTransition();
			log.info("create outgoing transition for curr activiti:" + currActiviti.getId());

			newTransitionImpl.setDestination(destActiviti);
			log.info("set destination activiti:" + destActiviti.getId());

			try {
				// An empty assignee falls back to the first candidate, which must happen before
				// the candidates are removed.
				if (StringUtils.isEmpty(assignee)) {
					assignee = getCandidateUsers(curTaskId).get(0);
				}

				log.info(Utils.joinWith("//", "assignee", assignee));

				setAssigneeAndDeleteCandidates(curTaskId, assignee);
				String theOwner = StringUtil.isNotEmpty(owner) ? owner : assignee;
				this.taskService.setOwner(curTaskId, theOwner);
				log.info(Utils.joinWith("//", "theOwner", theOwner));

				addComment(curTaskId, taskEntity.getName(), taskEntity.getTaskDefinitionKey(), taskEntity.getProcessInstanceId(), message,
						assignee);

				this.runtimeService.setVariable(taskEntity.getProcessInstanceId(),
						"__dostop_" + taskEntity.getId() + "__", "true");

				this.homepageService.complete(taskEntity.getProcessInstanceId(), this.itcMvcService.getUserInfoScopeDatas(), "已中止");

				this.taskService.complete(taskEntity.getId());

				doParentProcess(taskEntity.getProcessInstanceId());
				log.info("task stop");
			} finally {
				// Undoes the temporary rewiring whether or not completion succeeded.
				destActiviti.getIncomingTransitions().remove(newTransitionImpl);
				currActiviti.getOutgoingTransitions().clear();
				currActiviti.getOutgoingTransitions().addAll(hisPvmTransitionList);
			}
		}
	}

	/**
	 * Assigns users to the child instances just started by a call activity. The activity id of the
	 * parent's first child execution selects the user list from userIds. Child i then gets user i,
	 * business id i from the comma-separated "subProcessBusinessIds" variable, an optional
	 * business binding, a homepage entry and a candidate. Example: "b1,b2" with users [u1,u2]
	 * pairs the first child with u1/b1 and the second with u2/b2.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	private void doSubProcess(String processInstId, Map<String, List<String>> userIds) {
		Execution currentExecution = this.runtimeService.createExecutionQuery().parentId(processInstId).list().get(0);

		List<ProcessInstance> currentProcessInstances = this.runtimeService.createProcessInstanceQuery().superProcessInstanceId(processInstId)
				.list();

		if (currentProcessInstances.size() == 0) {
			log.info("there is not children for the current process.");
			return;
		}

		// Both variables must be set on the parent; a missing one fails at toString.
		String businessIds = getVariable(processInstId, "subProcessBusinessIds").toString();

		String subProcessUrl = getVariable(processInstId, "subProcessUrl").toString();

		List<String> businessIdList = Arrays.asList(businessIds.split(","));
		if (currentProcessInstances.size() == 0) {
			return;
		}

		log.info("current process is subprocess.");
		List<String> us = userIds.get(currentExecution.getActivityId());
		// 父流程的业务ID
		Object parentBusinessId = getVariable(processInstId, "parentBusinessId");

		// Without users for that activity nothing is assigned and the children keep no candidates.
		if ((us == null) || (us.isEmpty())) {
			return;
		}

		for (int i = 0; i < us.size(); i++) {
			UserInfo userInfo = this.itcMvcService.getUserInfoById(us.get(i));
			ProcessInstance processInstance = currentProcessInstances.get(i);
			List<Task> task2s = this.taskService.createTaskQuery().executionId(processInstance.getId()).active().list();
			for (Task t2 : task2s) {
				List<String> uList = new ArrayList<>();
				uList.add(us.get(i));

				setVariable(t2.getProcessInstanceId(), "businessId", businessIdList.get(i));

				// Binding runs only when both the class name and the method name variables are set
				// on the parent.
				Object className = getVariable(processInstId, "bindClassName");
				Object methodName = getVariable(processInstId, "bindClassMethod");

				Object typeName = getVariable(processInstId, "typeName");
				Object businessName = getVariable(processInstId, "businessName");

				if ((className != null) && (methodName != null)) {
					log.info("bind business and process. className is " + className.toString()
							+ " and methodName is " + methodName.toString());

					bindBusinessAndProc(className.toString(), methodName.toString(), businessIdList.get(i), t2.getProcessInstanceId());
				}

				addCandidateUsers(t2.getId(), uList);
				VisibleType visibleType = getVisibleTypeByTaskId(t2.getId());
				ProcessFucExtParam extParam2 = new ProcessFucExtParam();
				extParam2.setVisibleType(visibleType);
				if ((parentBusinessId != null) && (!"".equals(parentBusinessId))) {
					extParam2.setHasSubProcess(true);
					extParam2.setParentBusinessId(parentBusinessId.toString());
				}
				// 添加待办信息
				this.homepageService.createProcess(businessIdList.get(i),
						t2.getProcessInstanceId(),  // 流程实例id
						typeName == null ? "" : typeName.toString(), // 流程模块类型
						businessName == null ? "" : businessName.toString(), // 流程模块名称
						t2.getName(), subProcessUrl + "&isSubProcess=1" + "&taskId=" + t2.getId() + "&processInstId=" + t2.getProcessInstanceId() + "&businessId=" + businessIdList.get(i) + "&parentBusinessId=" + (parentBusinessId == null ? "" : parentBusinessId.toString()),

						WorktaskBean.TaskType.Sub, userInfo, extParam2);
				// 添加代办人

				this.homepageService.Process(t2.getId(), t2.getProcessInstanceId(), t2.getName(), uList,
						userInfo, extParam2);
				log.info(Utils.joinWith("//", t2.getTaskDefinitionKey(), us));
			}
		}
	}

	/**
	 * Called when an instance ends; it acts only when the parent is still running and none of its
	 * children still run. If every historic child was stopped, the parent is rolled back to its
	 * first previous task, acting as "superadmin" and reassigning the task's former assignee.
	 * Otherwise the parent's active tasks get candidates from their position expressions and
	 * homepage entries.
	 */
	private void doParentProcess(String processInstId) {
		// 查询历史流程实例
		HistoricProcessInstance historicProcessInstance = this.historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstId).list().get(0);
		String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
		if (superProcessInstanceId == null) {
			log.info("there is not parent for the current process.");
			return;
		}
		// 更新父流程代办任务
		List<ProcessInstance> processInstances = this.runtimeService.createProcessInstanceQuery()
				.processInstanceId(historicProcessInstance.getSuperProcessInstanceId()).list();
		if (processInstances.size() == 0) {
			return;
		}
		ProcessInstance parentInst = processInstances.get(0);
		List<ProcessInstance> childrenInsts = this.runtimeService.createProcessInstanceQuery()
				.superProcessInstanceId(parentInst.getProcessInstanceId()).list();
		log.info("childrenInsts size is " + childrenInsts.size());
		if (childrenInsts.size() == 0) {
			List<HistoricProcessInstance> hp = this.historyService.createHistoricProcessInstanceQuery()
					.superProcessInstanceId(parentInst.getProcessInstanceId()).list();
			int stopCount = 0;
			for (HistoricProcessInstance p : hp) {
				if (this.historyInfoService.isStoped(p.getId())) {
					stopCount++;
				}
			}

			// With no historic children the counts are both zero and the rollback branch is taken
			// too.
			if (stopCount == hp.size()) {
				log.info("all subprocess is stop. so parentprocess should be rollback to the first task.");
				HistoryInfoService.HistoricTask historicTask = getPreviousTasks(parentInst.getProcessInstanceId()).get(0);

				rollback(parentInst.getProcessInstanceId(), historicTask.getTaskDefinitionKey(),
						"子流程已终止,回退到第一个节点", "superadmin", "superadmin", historicTask.getAssignee());

				return;
			}

			log.info("current activity element is " + parentInst.getActivityId());

			List<Task> tasks = getActiveTasks(parentInst.getProcessInstanceId());
			for (Task task2 : tasks) {
				List<SecureUser> nextUsers = selectUsersByTaskId(task2.getId());
				addCandidateUsers(task2.getId(), toStringNextUser(nextUsers));

				VisibleType visibleType = getVisibleTypeByTaskId(task2.getId());
				ProcessFucExtParam extParam2 = new ProcessFucExtParam();
				extParam2.setVisibleType(visibleType);

				this.homepageService.Process(task2.getId(), task2.getProcessInstanceId(),
						task2.getName(), toStringNextUser(nextUsers), this.itcMvcService.getUserInfoScopeDatas(), extParam2);
			}
		} else {
			log.info("childrenInsts is running. the size is " + childrenInsts.size());
		}
	}

	/**
	 * Maps users to their ids in order; a null list stays null.
	 */
	private List<String> toStringNextUser(List<SecureUser> users) {
		if (users == null) {
			return null;
		}

		List<String> result = new ArrayList<>();
		for (SecureUser user : users) {
			result.add(user.getId());
		}

		return result;
	}

	/**
	 * Loads the class by name, asks itcMvcService for its bean, and calls a public method taking
	 * (businessId, processInstId). Any failure is rethrown unchecked, which rolls back the
	 * surrounding transaction.
	 */
	private void bindBusinessAndProc(String className, String methodName, String businessId, String processInstId)
			throws RuntimeException {
		try {
			Class<?> c = Class.forName(className);
			Object object = this.itcMvcService.getBeans(c);
			Method method = c.getMethod(methodName, String.class, String.class);
			method.invoke(object, businessId, processInstId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Records the message as an engine comment and in the custom comment table for the instance.
	 * For a child instance it repeats both under the parent instance id with the same task id, so
	 * the remark appears in the parent's history too.
	 */
	private void addComment(String taskId, String taskName, String taskKey, String processInstId, String message, String assignee) {
		log.info("start add comment.");
		this.taskService.addComment(taskId, processInstId, NORMAL_MESSAGE_TYPE, message);
		addCommentToCustom(taskId, taskName, taskKey, processInstId, message, assignee);
		HistoricProcessInstance historicProcessInstance = this.historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstId).list().get(0);
		String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
		if (superProcessInstanceId == null) {
			log.info("there is not parent for the current process.");
			return;
		}

		this.taskService.addComment(taskId, superProcessInstanceId, NORMAL_MESSAGE_TYPE, message);
		addCommentToCustom(taskId, taskName, taskKey, superProcessInstanceId, message, assignee);
	}

	// 添加本地任务审批记录
	private void addCommentToCustom(String taskId, String taskName, String taskKey, String processInstId, String message, String assignee) {
		log.info("insert comment to wf_comment.");
		WfComment wfComment = new WfComment();
		wfComment.setUserId(assignee);
		wfComment.setTaskId(taskId);
		wfComment.setProcInstId(processInstId);
		wfComment.setMessage(message);
		wfComment.setEndTime(new Date());
		wfComment.setTaskName(taskName);
		wfComment.setTaskKey(taskKey);
		// Start time and duration are filled only while the task still exists; for example,
		// created at 09:00:00 and commented at 09:30:00 gives 1,800,000 ms.
		List<Task> taskList = this.taskService.createTaskQuery().taskId(taskId).list();
		if ((taskList != null) && (taskList.size() != 0)) {
			Date createTime = taskList.get(0).getCreateTime();
			wfComment.setStartTime(createTime);
			wfComment.setDuration(wfComment.getEndTime().getTime() - createTime.getTime());
		}

		this.wfCommentService.insertWfComment(wfComment);
		log.info("end insert comment to wf_comment.");
	}

	// TODO 供select使用，用一种算法处理多出口任务id
	private void setCandidateUsersToVar(String processInstId, Map<String, List<String>> userIds) {
		Set<String> keySet = userIds.keySet();
		Iterator<String> iterator = keySet.iterator();
		if (iterator.hasNext()) {
			String key = iterator.next();
			setVariable(processInstId, "currentTaskCandidateUser", userIds.get(key));
			return;
		}
	}

	/**
	 * Unlike the other rollback overload, the moved task is the first active task of the instance
	 * without the per-user filter, and several users can become candidates.
	 */
	public ActivityImpl rollback(String processInstId, String destTaskKey, String message, String assignee, String owner, List<String> userIds)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String curTaskId = this.taskService.createTaskQuery().processInstanceId(processInstId).active().list().get(0).getId();
		return _rollback(curTaskId, destTaskKey, message, assignee, owner, userIds);
	}

	/**
	 * The id is matched against the model table's ID_. The model row is deleted, and each editor
	 * source byte array is deleted only when it is not tied to a deployment. With flag "1", every
	 * deployment whose definition key equals the model's name is also deleted with cascade. A
	 * missing model row makes queryForMap throw.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteModel(String deploymentId, String flag) {
		Map<String, Object> model = this.jdbcTemplate.queryForMap(
				"select ID_, NAME_,KEY_,EDITOR_SOURCE_VALUE_ID_, EDITOR_SOURCE_EXTRA_VALUE_ID_  from ACT_RE_MODEL  where ID_ = ?",
				deploymentId);

		String name = (String) model.get("NAME_");
		this.jdbcTemplate.update("delete from ACT_RE_MODEL where ID_ = ?", deploymentId);
		log.info("delete model " + deploymentId);
		String EDITOR_SOURCE_VALUE_ID_ = (String) model.get("EDITOR_SOURCE_VALUE_ID_");
		if (!StringUtil.isEmpty(EDITOR_SOURCE_VALUE_ID_)) {
			log.info("will delete EDITOR_SOURCE_VALUE_ID_ " + EDITOR_SOURCE_VALUE_ID_);
			Map<String, Object> editorSource = this.jdbcTemplate.queryForMap(
					"select ID_, DEPLOYMENT_ID_ from ACT_GE_BYTEARRAY  where ID_ = ?", EDITOR_SOURCE_VALUE_ID_);

			if (StringUtil.isEmpty((String) editorSource.get("DEPLOYMENT_ID_"))) {
				this.jdbcTemplate.update("delete from ACT_GE_BYTEARRAY where ID_ = ?", EDITOR_SOURCE_VALUE_ID_);
				log.info(" delete EDITOR_SOURCE_VALUE_ID_ " + EDITOR_SOURCE_VALUE_ID_);
			}
		}

		String EDITOR_SOURCE_EXTRA_VALUE_ID_ = (String) model.get("EDITOR_SOURCE_EXTRA_VALUE_ID_");
		if (!StringUtil.isEmpty(EDITOR_SOURCE_EXTRA_VALUE_ID_)) {
			log.info("will delete EDITOR_SOURCE_EXTRA_VALUE_ID_ " + EDITOR_SOURCE_EXTRA_VALUE_ID_);
			Map<String, Object> editorSourceExtra = this.jdbcTemplate.queryForMap(
					"select ID_, DEPLOYMENT_ID_ from ACT_GE_BYTEARRAY  where ID_ = ?", EDITOR_SOURCE_EXTRA_VALUE_ID_);

			if (StringUtil.isEmpty((String) editorSourceExtra.get("DEPLOYMENT_ID_"))) {
				this.jdbcTemplate.update("delete from ACT_GE_BYTEARRAY where ID_ = ?", EDITOR_SOURCE_EXTRA_VALUE_ID_);
				log.info(" delete EDITOR_SOURCE_EXTRA_VALUE_ID_ " + EDITOR_SOURCE_EXTRA_VALUE_ID_);
			}
		}

		log.info("id=" + deploymentId + " EDITOR_SOURCE_VALUE_ID_=" + EDITOR_SOURCE_VALUE_ID_
				+ " EDITOR_SOURCE_EXTRA_VALUE_ID_=" + EDITOR_SOURCE_EXTRA_VALUE_ID_);

		if ("1".equals(flag)) {
			log.info("start delete ProcessDefinition. processname is " + name);
			List<ProcessDefinition> defs = this.processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey(name)
					.list();
			for (ProcessDefinition d : defs) {
				log.info("delete ProcessDefinition id is " + d.getId());
				this.processEngine.getRepositoryService().deleteDeployment(d.getDeploymentId(), true);
			}
		}
	}

	@Override
	public Map<String, String> getTaskAuditUser(List<String> processInstIdList, String taskKey) {
		return this.historyInfoService.getTaskAuditUser(processInstIdList, taskKey);
	}

	@Override
	public boolean isRollbacked(String taskId) {
		// A null or empty id returns false without querying.
		if ((taskId != null) && (!"".equals(taskId))) {
			Task task = getTaskByTaskId(taskId);
			return this.historyInfoService.isRollBacked(task.getProcessInstanceId(), task.getTaskDefinitionKey());
		}
		log.info("taskId is null");
		return false;
	}

	/**
	 * With a task id the task's own name is recorded; without one, the first active task visible
	 * to the current user is used under defaultTaskName, and having no active task throws.
	 */
	public void addComment(String taskId, String processInstId, String message, String assignee, String defaultTaskName) {
		if (StringUtils.isNotEmpty(taskId)) {
			Task task = this.taskService.createTaskQuery().taskId(taskId).singleResult();
			addComment(task.getId(), task.getName(), task.getTaskDefinitionKey(), task.getProcessInstanceId(), message, assignee);
		} else {
			List<Task> taskList = getActiveTasks(processInstId);
			if ((taskList == null) || (taskList.size() == 0)) {
				log.error("taskList is null");
				throw new RuntimeException();
			}
			Task task = taskList.get(0);
			addComment(task.getId(), defaultTaskName, task.getTaskDefinitionKey(), processInstId, message, assignee);
		}
	}

	public Map<String, String> getElementInfoByTaskKey(String processDefKey, String taskKey) {
		return this.processDefService.getElementInfo(processDefKey, taskKey);
	}

	/**
	 * Uses the per-user filtered task list; an empty instance id throws inside getActiveTasks.
	 */
	public List<String> getActiveTaskIds(String processInstId) {
		List<Task> tasks = getActiveTasks(processInstId);
		List<String> taskIdList = new ArrayList<>();

		if ((tasks != null) && (!tasks.isEmpty())) {
			for (Task task : tasks) {
				taskIdList.add(task.getId());
			}
			return taskIdList;
		}

		return taskIdList;
	}

	/**
	 * Fills the bean with the current task of the instance, whether the operator is a candidate on
	 * it, whether it was submitted, whether the operator is the applicant, and the node
	 * configuration. Without an instance id, the bean's existing definition and task keys are used
	 * for the node lookup.
	 */
	@Override
	public void queryProcessDetail(WFBean wfBean, SecureUser operator) throws Exception {
		// 查询当前节点主键、节点名、节点定义主键、流程定义主键、是否有审批权限
		if (StringUtils.isNotBlank(wfBean.getProcessInstId())) {
			// 若流程实例id不为空，则先根据实例id获取流程定义主键
			String processDefKey = this.getDefKeyByProcessInstId(wfBean.getProcessInstId());
			wfBean.setProcessDefKey(processDefKey);
			List<Task> activities = this.getActiveTasks(wfBean.getProcessInstId());
			if (!activities.isEmpty()) {
				Task task = activities.get(0);
				wfBean.setCurrentTaskId(task.getId());
				wfBean.setCurrentTaskDefKey(task.getTaskDefinitionKey());
				wfBean.setCurrentTaskName(task.getName());
				// 判断当前登录用户是否有审批权限
				List<String> userList = this.getCandidateUsers(task.getId());
				wfBean.setHasAuditPermisson(userList.contains(operator.getId()));
			}
		}
		// 若状态不为空且不应为草稿时，为已提交
		wfBean.setIsCommited(StringUtils.isNotBlank(wfBean.getWfStatus()) && !"草稿".equals(wfBean.getWfStatus()));
		// 判断当前登录用户是否为申请人
		wfBean.setIsApplicant(StringUtils.isNotBlank(wfBean.getCreateuser()) && wfBean.getCreateuser().equals(operator.getId()));
		// 获取当前节点信息
		NodeConf nodeConf = this.moduleWFConfService.queryByNodeDefKey(wfBean.getProcessDefKey(), wfBean.getCurrentTaskDefKey(), null);
		wfBean.setNodeConf(nodeConf);
	}

	/**
	 * Resolves the newest versioned key, puts business, applicant and department ids into the
	 * related-data map that becomes the process variables, and starts the instance with the
	 * operator as starter. The homepage entry for the business number is deleted before a new
	 * draft entry is created, so there is one entry per business number.
	 */
	@Override
	public String startProcess(WFBean wfBean, SecureUser operator) throws Exception {
		// 获取最新版本的流程定义
		String defkey = this.queryForLatestProcessDefKey(wfBean.getProcessDefKey());
		wfBean.setRelatedDataMap("businessId", wfBean.getBusinessId());
		wfBean.setRelatedDataMap("applyUserId", wfBean.getCreateuser());
		wfBean.setRelatedDataMap("applyOrgId", wfBean.getDeptid());
		ProcessInstance processInstance = this.startLatestProcessInstanceByDefKey(defkey, operator.getId(), wfBean.getRelatedDataMap());
		if (processInstance != null) {
			// 保存流程实例id
			wfBean.setProcessInstId(processInstance.getProcessInstanceId());
			//调用首页接口,创建草稿信息
			UserInfo userInfo = this.itcMvcService.getUserInfoScopeDatas();
			this.homepageService.Delete(wfBean.getBusinessNo(), userInfo);
			this.homepageService.createProcess(wfBean.getBusinessNo(),  // 业务ID
					wfBean.getProcessInstId(),  // 流程实例ID
					wfBean.getBusinessTypeName(),  // 流程模块类型
					wfBean.getBusinessDesc(), // 流程模块名称
					"草稿", // 流程状态
					wfBean.getBusinessUrl(),  // 流程路径
					userInfo, // 用户信息
					null); // 扩展参数
		}
		return wfBean.getProcessInstId();

	}

	/**
	 * Needs a current task id; the operator acts as both assignee and owner, and the comment is
	 * the new status text plus a full stop.
	 */
	@Override
	public Boolean stopProcess(WFBean wfBean, SecureUser operator) throws Exception {
		if (StringUtils.isNotBlank(wfBean.getCurrentTaskId())) {
			wfBean.setWfStatus("作废");
			this.stopProcess(wfBean.getCurrentTaskId(), operator.getId(), operator.getId(),
					wfBean.getWfStatus() + "。");
			return true;

		}
		return false;
	}

	/**
	 * The comma-separated next users all go under the single next task key, for example "a,b"
	 * gives {next:[a,b]}. Completion checks that the operator holds the task; without next users
	 * the map stays empty.
	 */
	@Override
	public Boolean executeWorkItem(WFBean wfBean, SecureUser operator) throws Exception {
		String operUserId = operator.getId();
		String currentTaskId = wfBean.getCurrentTaskId();
		String nextUserId = wfBean.getNextUserId();
		String auditMsg = wfBean.getAuditMsg();
		Map<String, List<String>> userIds = new HashMap<String, List<String>>();
		if (StringUtils.isNotEmpty(nextUserId) && wfBean.getNextTaskDefKey() != null) {
			// workflow此处只支持一个key分配多个用户
			List<String> userList = Arrays.asList(nextUserId.split(","));
			userIds.put(wfBean.getNextTaskDefKey(), userList);
		}
		return this.complete(currentTaskId, operUserId, null, userIds, auditMsg, true);
	}

	@Override
	public Boolean rollbackWorkItem(WFBean wfBean, SecureUser operator) throws Exception {

		return null;
	}

	/**
	 * Lets the assignee of the most recent previous task pull the instance back to that task,
	 * reassigned to them. An instance with no previous tasks returns true without change, and any
	 * other user gets a WorkFlowException.
	 */
	@Override
	public boolean withdraw(String processInstId) throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			WorkFlowException {

		List<HistoryInfoService.HistoricTask> historicTasks = this.getFakePreviousTasks(processInstId);
		if ((historicTasks == null) || (historicTasks.size() == 0)) {
			return true;
		}
		UserInfoScope userInfoScope = this.itcMvcService.getUserInfoScopeDatas();
		HistoryInfoService.HistoricTask historicTask = historicTasks.get(0);
		String userId = userInfoScope.getUserId();
		if (!userInfoScope.getUserId().equals(historicTask.getAssignee())) {
			log.error("当前登录人不是最近一个节点的执行人，不能撤回");
			throw new WorkFlowException("当前登录人不是最近一个节点的执行人，不能撤回");
		}
		rollback(processInstId, historicTask.getTaskDefinitionKey(), "撤回", userId, userId, userId);
		return true;

	}

	/**
	 * Builds one option per task key that could come next from the current task. Node
	 * configuration supplies the id, name, position expression and "Y" flags. A non-blank position
	 * is resolved to participants by the business facade, with the current task passed as a
	 * parameter. The instance id is parsed as a Long, so it must be numeric.
	 */
	@Override
	public List<ActivityDefineWithOption> getNextActivitiesMaybeArrived(WFBean wfBean) throws Exception {
		String currentTaskId = wfBean.getCurrentTaskId();
		Task task = getTaskByTaskId(currentTaskId);
		List<String> nextTaskDefKeys = getNextTaskDefKeys(task.getProcessInstanceId(), task.getTaskDefinitionKey());
		ProcessDefinition processDefinition = getProcessDefinitionByDefId(task.getProcessDefinitionId());
		if (nextTaskDefKeys != null) {
			List<ActivityDefineWithOption> activityDefineWithOptions = Lists.newArrayList();
			for (String nextTaskDefKey : nextTaskDefKeys) {
				ActivityDefine activityDefine = new ActivityDefine();
				ExtendAttribute extendAttribute = new ExtendAttribute();
				NodeConf nodeConf = moduleWFConfService.queryByNodeDefKey(processDefinition.getKey(),nextTaskDefKey, null);
				if (nodeConf != null) {
					activityDefine.setId(nodeConf.getNodeDefKey());
					activityDefine.setName(nodeConf.getNodeName());
					extendAttribute.setPosition(nodeConf.getPosition());
					extendAttribute.setCheckAll("Y".equals(nodeConf.getCheckAll()));
					extendAttribute.setMultiSelect("Y".equals(nodeConf.getMutiselect()));
					extendAttribute.setReadOnly("Y".equals(nodeConf.getReadOnly()));
				}

				if (StringUtils.isNotBlank(extendAttribute.getPosition())) {
					RequestContext requestContext = activityParseUser.getUserRequestContext(extendAttribute.getPosition(), Long.valueOf(task.getProcessInstanceId()));
					requestContext.addParameter("task", task);
					ResultContext resultContext = bizFacade.execute(requestContext);
					List<Participant> users = (List<Participant>) resultContext.getResult("result");
					if(users!=null){
						activityDefine.setParticipants(users);
					}
				}
				ActivityDefineWithOption activityDefineWithOption = new ActivityDefineWithOption(activityDefine, extendAttribute);
				activityDefineWithOptions.add(activityDefineWithOption);
			}
			return activityDefineWithOptions;
		}
		return Lists.newArrayList();
	}

}
