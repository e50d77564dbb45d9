/*
 * Completes one task of a parallel (multi-instance) approval node for a user, as either an
 * approval or a rejection. Both paths fetch the task and fix its assignee and owner. They record
 * the opinion both as an engine comment and as a WfComment row, then run the shared multi-instance
 * handler before the node's own handler. Next they clear home-page to-do entries and complete the
 * task under a per-definition lock. Finally they publish to-do entries for whatever tasks become
 * active next; only approval also archives the home-page record once the process instance has
 * ended.
 */
package com.valvotor.workflow.service.mutiInstance.impl;

import com.valvotor.homepage.bean.ProcessFucExtParam;
import com.valvotor.homepage.service.HomepageService;
import com.valvotor.itc.dto.sec.SecProcRoute;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.workflow.bean.MutiInstanceVoteResult;
import com.valvotor.workflow.bean.TaskParam;
import com.valvotor.workflow.bean.WfComment;
import com.valvotor.workflow.process.ProcessDefLock;
import com.valvotor.workflow.service.WfCommentService;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.WorkflowServiceImpl;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceService;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceVoteManager;
import com.valvotor.workflow.task.MutiInstanceTaskHandleBase;
import com.valvotor.workflow.task.TaskHandler;
import com.valvotor.workflow.task.TaskHandlerFactory;
import com.valvotor.workflow.task.impl.TaskInfoImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public   class  MutiInstanceServiceImpl implements MutiInstanceService{
	@Autowired
	WorkflowService workflowService ;
	@Autowired
	TaskService taskService ;
	@Autowired
	TaskHandlerFactory taskHandlerFactory ;
	@Autowired
	HomepageService homepageService ;
	@Autowired
	MutiInstanceVoteManager manager ;
	/**
	 * Invoked on every agree and disagree before the node-specific handler, so all instances of a
	 * parallel node pass through the same shared step.
	 */
	@Autowired
	MutiInstanceTaskHandleBase mutiInstanceTaskHandleBase;
	@Autowired
	RuntimeService runtimeService;
	@Autowired
	private WfCommentService wfCommentService;
	private final static Logger  log = Logger.getLogger(MutiInstanceServiceImpl.class);


	/**
	 * Returns true on success; any failure surfaces as an exception, which rolls back the
	 * surrounding transaction.
	 */
	@Override
	@Transactional
	public boolean agree(TaskParam taskParam ,UserInfoScope userInfoScope ) {

		String taskId = taskParam.getTaskId();
		String assignee = taskParam.getAssignee();
		String owner = taskParam.getOwner();
		String message = taskParam.getMessage();
		String processInstId = taskParam.getProcessInstId();


		Task task = null;

        try {
            // singleResult throws when more than one task matches; that and any other query
            // failure are rethrown with the request parameters attached.
            task = taskService.createTaskQuery().taskId(taskId).singleResult();
        } catch (Exception t) {
            throw new RuntimeException("无法获取流程Task,参数为" + taskParam, t);
        }
        // A null, empty or whitespace-only assignee falls back to the current user.
        assignee = StringUtils.isNotBlank(assignee) ? assignee : userInfoScope.getUserId();
        taskService.setAssignee(taskId, assignee);

        // Called right after the assignee is set so that only the assignee keeps the task; other
        // candidates lose it.
        workflowService.setAssigneeAndDeleteCandidates(taskId,assignee);

        log.debug("删除任务候选人，并设置任务" + taskId + "的候选人为" + assignee);

        //并行审批节点在这里设置owner，未指定时使用处理人
        String theOwner = StringUtil.isNotEmpty(owner) ? owner : assignee;

        // isNotEmpty only rejects null or empty, so a whitespace-only owner is kept as given,
        // unlike the blank check used for the assignee.
        taskService.setOwner(taskId, theOwner);
        log.debug("设置任务" + taskId + "的拥有者为" + assignee);

        // Written before completion, while the task is still live, so the comment attaches to it.
        taskService.addComment(taskId, processInstId, WorkflowServiceImpl.NORMAL_MESSAGE_TYPE, message);

		WfComment wfComment = new WfComment();
		wfComment.setUserId(assignee);
		wfComment.setTaskId(taskId);
		wfComment.setProcInstId(processInstId);
		wfComment.setMessage(message);
		wfComment.setEndTime(new Date());
		wfComment.setTaskName(task.getName());
		wfComment.setTaskKey(task.getTaskDefinitionKey());
		wfComment.setStartTime(task.getCreateTime());
		// Time spent on the task in milliseconds, e.g. created at 10:00:00 and approved at
		// 10:05:00 gives 300000.
		wfComment.setDuration(wfComment.getEndTime().getTime()-task.getCreateTime().getTime());
		wfCommentService.insertWfComment(wfComment);


		TaskHandler handler = taskHandlerFactory.getHandlerByTaskId(task.getId() );
		TaskInfoImpl taskInfoImpl = new TaskInfoImpl(task.getProcessInstanceId(), task
				.getId(), task.getTaskDefinitionKey(), task.getName());
		taskInfoImpl.setTaskParam(taskParam);
		//需要调用此方法实现多实例并行审批的一致性
		mutiInstanceTaskHandleBase.onComplete(taskInfoImpl);
		// The node-specific handler runs only after the shared multi-instance step has returned.
		handler.onComplete(taskInfoImpl);

		//在complete之前清理homePage相关数据
		deleteHomePageProcessIfNeed(task, userInfoScope);

		// The lock is keyed by process definition id, so completions of tasks from the same
		// definition within this JVM run one at a time, together with removal of the finished
		// task's to-do entry.
		synchronized (ProcessDefLock.getLock(task.getProcessDefinitionId())) {
			taskService.complete(taskId);
			homepageService.DeleteProcess(taskId, task.getProcessInstanceId(), userInfoScope);
		}
        // 首页待办任务
        initTask( task,userInfoScope);
        //获取流程实例-判断流程是否正常完成
        List<ProcessInstance> list = runtimeService.createProcessInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
        // No running instance left means the completion ended the process, so the home-page record
        // is marked archived.
        if(list==null || list.size()==0){
			homepageService.complete(task.getProcessInstanceId(), userInfoScope, "已归档");
		}

        log.info("完成任务节点同意处理，节点信息为" + taskParam);
        return true;
	}

	@Override
	@Transactional
	public  boolean disagree(TaskParam taskParam, UserInfoScope userInfoScope) {
		String taskId = taskParam.getTaskId();
		String message = taskParam.getMessage();
		String processInstId = taskParam.getProcessInstId();
		String owner = taskParam.getOwner();
		// Resolved up front because both the comment row and the candidate replacement use it.
		String assignee = StringUtils.isNotBlank(taskParam.getAssignee()) ? taskParam.getAssignee() : userInfoScope.getUserId();


		Task task = null;

        try {
            task = taskService.createTaskQuery().taskId(taskId).singleResult();
        } catch (Exception t) {
            throw new RuntimeException("无法获取流程Task,参数为" + taskParam, t);
        }

        String theOwner = StringUtil.isNotEmpty(owner) ? owner : assignee;

        taskService.setOwner(taskId, theOwner);

        taskService.addComment(taskId, processInstId, WorkflowServiceImpl.NORMAL_MESSAGE_TYPE, message);

		WfComment wfComment = new WfComment();
		wfComment.setUserId(assignee);
		wfComment.setTaskId(taskId);
		wfComment.setProcInstId(processInstId);
		wfComment.setMessage(message);
		wfComment.setEndTime(new Date());
		wfComment.setTaskName(task.getName());
		wfComment.setTaskKey(task.getTaskDefinitionKey());
		wfComment.setStartTime(task.getCreateTime());
		wfComment.setDuration(wfComment.getEndTime().getTime()-task.getCreateTime().getTime());
		wfCommentService.insertWfComment(wfComment);


        // Replaces candidates with the resolved assignee after the opinion has been recorded.
        workflowService.setAssigneeAndDeleteCandidates(taskId, assignee);

		TaskHandler handler = taskHandlerFactory.getHandlerByTaskId(task.getId() );
		TaskInfoImpl taskInfoImpl = new TaskInfoImpl(task.getProcessInstanceId(), task
				.getId(), task.getTaskDefinitionKey(), task.getName());
		taskInfoImpl.setTaskParam(taskParam);
		//需要调用此方法实现多实例并行审批的一致性
		mutiInstanceTaskHandleBase.onDisagree(taskInfoImpl);
		// Receives the same task info that the shared step saw, including the request parameters.
		handler.onDisagree(taskInfoImpl);


		//在complete之前清理homePage相关数据
		deleteHomePageProcessIfNeed(task, userInfoScope);

		// Same per-definition lock as in agree, so approvals and rejections on one definition do
		// not interleave.
		synchronized (ProcessDefLock.getLock(task.getProcessDefinitionId())) {
			taskService.complete(taskId);
			homepageService.DeleteProcess(taskId, task.getProcessInstanceId(), userInfoScope);
		}

        // 首页待办任务
        initTask( task,userInfoScope);

        log.info("完成任务节点不同意处理，节点信息为" + taskParam);
        return true;
	}



    /**
     * 在并行任务时，如果多实例投票已完成，清理该流程实例所有活动任务的首页待办
     *
     * @param task
     * @param userInfoScope
     */
    private void deleteHomePageProcessIfNeed(Task task, UserInfoScope userInfoScope) {
        String processInstId = task.getProcessInstanceId();

        // The vote result is read before this task completes; once voting is complete, every
        // active task of the instance loses its to-do entry, the current one included.
        MutiInstanceVoteResult mutiInstanceVoteResult = manager.getMutiInstanceVoteResult(processInstId, task.getTaskDefinitionKey(), task.getId());

        if (manager.isComplete(mutiInstanceVoteResult)) {
            List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstId).active().list();
            // A null list skips cleanup.
            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    Task curTask = tasks.get(i);
                    homepageService.DeleteProcess(curTask.getId(), processInstId, userInfoScope);
                }
            }
        }
    }


    /**
     * 完成任务节点，初始化任务
     *
     * @param preTask
     * @param userInfoScope
     */
    private void initTask(Task preTask, UserInfoScope userInfoScope) {
        String processInstId = preTask.getProcessInstanceId();
        String taskKey = preTask.getTaskDefinitionKey();

        //通过查看正在活动的节点，如果有重复的节点的id==taskKey,那么说明是并行任务的一个节点，这个时候不需要设置任务拥有者等信息
        List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstId).active().list();

        // Only the first active task is examined; if it shares the finished task's key, the
        // parallel node still has open instances and nothing is reassigned.
        if (preTask != null && tasks != null && tasks.size() != 0) {
            Task currentTask = tasks.get(0);
            if (currentTask.getTaskDefinitionKey().equals(taskKey)) {
                log.info("并行审批节点未审批完");
            } else {
                // Candidates are resolved from the first active task's node and reused for every
                // active task below.
                List<String> candidateUsers = getUserListByPositionSelect(processInstId, currentTask.getId(), currentTask.getTaskDefinitionKey(), currentTask.getProcessDefinitionId());

                if (tasks.size() > 1) {

                    //如果此节点是多实例节点，则需要将任务与执行人进行一一对应,按照对应的顺序设定节点执行人
                    int i = 0;
                    // Pairs the i-th active task with the i-th candidate, e.g. 3 active tasks and
                    // 2 candidates give the first two tasks one user each; the third logs an error
                    // and the loop stops.
                    for (Task t : tasks) {
                        log.info("current active task is " + t.getName());
                        if (i >= candidateUsers.size()) {
                            log.error("流程办理人为空");
                            break;
                        }

                        List<String> usList = new ArrayList<String>();
                        usList.add(candidateUsers.get(i));
                        // Each parallel task gets a single candidate, so each instance reaches
                        // exactly one user.
                        setTaskCandidate(t, usList);

                        // Visibility is looked up per task and passed to the home page with that
                        // task's to-do entry.
                        SecProcRoute.VisibleType visibleType = workflowService.getVisibleTypeByTaskId(t.getId());
						ProcessFucExtParam extParam = new ProcessFucExtParam();
						extParam.setVisibleType(visibleType);

                        homepageService.Process(t.getId(), t.getProcessInstanceId(), t.getName(), usList, userInfoScope,extParam);
                        i++;
                    }
                } else {

                    // A single next task gets the whole candidate list; setTaskCandidate throws if
                    // that list is empty, rolling back the completion.
                    setTaskCandidate(currentTask, candidateUsers);
                    SecProcRoute.VisibleType visibleType = workflowService.getVisibleTypeByTaskId(currentTask.getId());
					ProcessFucExtParam extParam = new ProcessFucExtParam();
					extParam.setVisibleType(visibleType);

                    homepageService.Process(currentTask.getId(), currentTask.getProcessInstanceId(), currentTask.getName(), candidateUsers, userInfoScope,extParam);
                                }
            }
        }
    }

    /**
     * Despite its name, processKey receives a process definition id; the part before the first
     * colon is used as the key, e.g. "leave:3:2504" becomes "leave".
     */
    private List<String> getUserListByPositionSelect(String procInstId, String taskId, String taskKey, String processKey) {
        String[] keys = processKey.split(":");
        processKey = keys[0];
        Map<String, String> elementInfoMap = workflowService.getElementInfo(processKey, taskKey);
        // The node's configured position drives user selection; a missing entry is passed on as
        // null.
        String position = elementInfoMap.get("position");
        List<SecureUser> secureUsers = workflowService.selectUsers(position, procInstId, taskId);
        List<String> usersList = new ArrayList<String>();

        // A null result yields an empty list rather than null.
        if (secureUsers != null) {
            for (int i = 0; i < secureUsers.size(); i++) {
                String userId = secureUsers.get(i).getId();
                usersList.add(userId);
            }
            return usersList;
        }

        return usersList;

    }
    /**
     * Replaces the task's user candidates with the given list; a null or empty list throws instead
     * of leaving the task without candidates.
     */
    private void setTaskCandidate(Task task, List<String> usList) {
        if (usList != null && !usList.isEmpty()) {
            List<IdentityLink> list = taskService.getIdentityLinksForTask(task.getId());

            log.info("task idlink size is " + list.size());
            if (list != null && list.size() > 0) {
                for (IdentityLink ilink : list) {
                    // Only candidate links are removed; assignee and owner links stay.
                    if (ilink.getType().equals("candidate")) {
                        taskService.deleteUserIdentityLink(
                                ilink.getTaskId(), ilink.getUserId(), ilink.getType());
                    }
                }
            }

            for (int i = 0; i < usList.size(); i++) {
                // Each user is added as a separate candidate link.
                taskService.addCandidateUser(task.getId(), usList.get(i));
            }
            return;
        } else {
            throw new RuntimeException("不允许设置空的候选人，taskId=" + task.getId());
        }
    }

	/**
	 * Registers a to-do entry for the given users with the task's visibility, the same steps
	 * initTask performs inline.
	 */
	private void createHomeProcess(Task t,UserInfoScope userInfoScope ,List<String> us){
		SecProcRoute.VisibleType vt = workflowService.getVisibleTypeByTaskId(t.getId());

		ProcessFucExtParam extParam = new ProcessFucExtParam();
		extParam.setVisibleType(vt);
		homepageService.Process(t.getId(), t.getProcessInstanceId(), t.getName(), us,
				userInfoScope, extParam);
	}

}
