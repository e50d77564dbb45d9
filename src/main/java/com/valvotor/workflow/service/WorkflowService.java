/*
 * Declares the workflow operations built on the Activiti engine: checking and starting process
 * instances, completing, rolling back, withdrawing and stopping tasks, resolving candidate and
 * historic users, delegations between users, process variables, diagrams and element metadata.
 * Many methods pass Activiti types such as Task, ProcessInstance, ProcessDefinition and
 * ActivityImpl straight through. The methods at the end instead take a WFBean request bean plus
 * the acting SecureUser. Because the interface extends ApplicationContextAware, Spring hands each
 * implementing bean its application context when it is created.
 */
package com.valvotor.workflow.service;

import com.valvotor.itc.dto.sec.SecProcRoute;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.todo.bean.ActivityDefineWithOption;
import com.valvotor.workflow.bean.TaskDefInfo;
import com.valvotor.workflow.bean.Todo;
import com.valvotor.workflow.bean.WorkFlowExtParam;
import com.valvotor.workflow.exception.WorkFlowException;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.context.ApplicationContextAware;

public interface WorkflowService extends ApplicationContextAware {

    boolean isDeleted(String processInstId);

    boolean isRunning(String processInstId);

    String getConditionExpressionBySequenceDefKey(String key, String sequenceDefKey);

    TaskDefInfo getTaskDefInfoByTaskDefKey(String key, String taskDefKey);

    List<SecureUser> selectUsersByTaskKey(String processDefinitionKey, String taskDefKey, String siteId);

    List<SecureUser> selectUsersByTaskId(String taskId);

    List<SecureUser> selectUsers(String organizationCode, String roleCode, String siteId);

    void setVariable(String procInstId, String var, Object obj);

    /**
     * Returns Object, so callers must cast. ActivityParseUser passes the result on unchanged as a
     * request parameter, and ActivityUserPool.byVariable casts it to a String of comma-separated
     * user ids.
     */
    Object getVariable(String procInstId, String var);

    ProcessDefinition getProcessDefinitionByDefId(String procDefId);

    List<org.activiti.engine.task.Task> getActiveTasks(String procInstId);

    boolean setDelegation(String fromUid, String toUid, Date endTime);

    List<String> getDelegationByFromUid(String fromUid);

    List<String> getDelegationByToUid(String toUid);

    boolean deleteDelegation(String id);

    org.activiti.engine.task.Task getTaskByTaskId(String taskId);

    List<HistoryInfoService.HistoricTask> getFakePreviousTasks(String taskId);

    /**
     * ActivityUserPool passes a process instance id here, not a task id, and filters the returned
     * tasks by task definition key.
     */
    List<HistoryInfoService.HistoricTask> getPreviousTasks(String taskId);

    boolean isRollbackable(String procInstId, String taskDefKey);

    List<Todo> getTodos(String uid);

    List<Todo> getHisOwnTodos(String uid);

    void addCandidateUsers(String taskId, List<String> userId);

    void setAssigneeAndDeleteCandidates(String taskId, String userId);

    void deleteOtherCandidateUsers(String taskId, String userId);

    List<String> getCandidateUsers(String taskId);

    String getComment(String procInstId);

    boolean complete(String taskId, String userId, String comment, Map<String, List<String>> userParticipants,
                     String outcome, boolean isCustom);

    /**
     * Same as the preceding complete, with one more argument of type WorkFlowExtParam.
     */
    boolean complete(String taskId, String userId, String comment, Map<String, List<String>> userParticipants,
                     String outcome, boolean isCustom, WorkFlowExtParam extParam);

    List<String> getNextTaskDefKeys(String procInstId, String key);

    InputStream getDiagramByProcessDefinitionKey(String procKey);

    InputStream getDiagramByProcessInstId(String procInstId, ProcessInstService.HighlightStyle highlightStyle);

    String getDefKeyByProcessInstId(String procInstId);

    String getDefKeyByDefId(String procDefId);

    ProcessInstance getProcessByProcessInstId(String procInstId);

    String queryForLatestProcessDefKey(String procKey);

    String queryForLatestProcessDefId(String procKey);

    /**
     * Declares checked reflection exceptions, so callers must catch or rethrow
     * InstantiationException, IllegalAccessException and ClassNotFoundException; rollback and
     * withdraw declare the same set.
     */
    ProcessInstance startLatestProcessInstanceByDefKey(String procKey, String businessKey,
                                                       Map<String, Object> processVariables)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    /**
     * Overloaded with the next method, which omits the element id.
     */
    Map<String, String> getElementInfo(String procDefId, String elementId);

    Map<String, String> getElementInfo(String procDefId);

    int setElementInfo(String procDefId, String elementId, String newElementId, String newElementName);

    ActivityImpl rollback(String procInstId, String targetTaskDefKey, String userId, String userName, String comment,
                          String ccTaskDefKey) throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    /**
     * Differs from the previous rollback only in its last argument: a list named ccUids in place
     * of the single ccTaskDefKey string.
     */
    ActivityImpl rollback(String procInstId, String targetTaskDefKey, String userId, String userName, String comment,
                          List<String> ccUids) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException;

    /**
     * 撤回
     *
     * @param taskId 流程实例任务id
     */
    boolean withdraw(String taskId) throws InstantiationException, IllegalAccessException, ClassNotFoundException, WorkFlowException;

    void delete(String procInstId, String reason);

    /**
     * Overloaded by the WFBean-based stopProcess below, which returns a Boolean and may throw any
     * Exception.
     */
    void stopProcess(String procInstId, String userId, String userName, String comment);

    HistoricProcessInstance getHistoricProcessInstanceBypInstanceId(String procInstId);

    void deleteModel(String modelId, String modelKey);

    /**
     * The final modifier on this parameter binds neither implementations nor callers.
     */
    List<org.activiti.engine.task.Task> getAllActiveTasks(final String procInstId);

    /**
     * ActivityUserPool looks up the returned map by process instance id and splits the value on
     * commas into user ids.
     */
    Map<String, String> getTaskAuditUser(List<String> processInstLists, String taskDefKey);

    boolean isRollbacked(String procInstId);

    SecProcRoute.VisibleType getVisibleTypeByTaskId(String taskId);

    void deleteActivityHistoryAfterActivityId(String procInstId, String activityId);

    void addComment(String taskId, String userId, String msg, String action, String comment);

    Map<String, String> getElementInfoByTaskKey(String procDefKey, String taskDefKey);

    List<String> getActiveTaskIds(String procInstId);

    void queryProcessDetail(WFBean wfBean, SecureUser secureUser) throws Exception;

    String startProcess(WFBean wfBean, SecureUser secureUser) throws Exception;

    Boolean stopProcess(WFBean wfBean, SecureUser secureUser) throws Exception;

    /**
     * executeWorkItem, stopProcess and rollbackWorkItem return a Boolean wrapper, which can be
     * null, unlike the primitive boolean of complete and withdraw.
     */
    Boolean executeWorkItem(WFBean wfBean, SecureUser secureUser) throws Exception;

    /**
     * 回退以及撤回
     */
    Boolean rollbackWorkItem(WFBean wfBean, SecureUser secureUser)throws Exception;

    List<ActivityDefineWithOption> getNextActivitiesMaybeArrived(WFBean wfBean) throws Exception;

}
