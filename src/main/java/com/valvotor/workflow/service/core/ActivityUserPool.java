/*
 * Resolves the participants of a workflow step from a RequestContext built by ActivityParseUser,
 * which names one of these methods and fills positional parameters param1, param2 and so on. Each
 * RequestContext method reads its parameters and gathers SecureUser records from the authorization
 * manager, the security facade, the MVC user service or WorkflowService. The history, variable and
 * interface lookups also read the current Activiti Task stored under "task". Each method returns
 * the users as Participant objects under the "result" key of a ResultContext marked successful.
 * covertToParticipants is the shared last step and removes repeated user ids.
 */
package com.valvotor.workflow.service.core;

import com.google.common.collect.Lists;
import com.valvotor.itc.SecurityBeanHelper;
import com.valvotor.itc.chita.bean.Participant;
import com.valvotor.itc.chita.exception.BusinessException;
import com.valvotor.itc.chita.webservice.IBusinessFacade;
import com.valvotor.itc.dto.sec.Organization;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.facade.sec.ISecurityFacade;
import com.valvotor.itc.manager.sec.IAuthorizationManager;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.bean.ResultContext;
import com.valvotor.wf.service.ISelectUser;
import com.valvotor.wf.service.IUserPool;
import com.valvotor.workflow.bean.SelectUserInfo;
import com.valvotor.workflow.service.HistoryInfoService;
import com.valvotor.workflow.service.WorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ActivityUserPool implements IUserPool, ApplicationContextAware {


    @Autowired
    WorkflowService  workflowService;
    @Autowired
    public ItcMvcService itcMvcService;

    @Autowired
    public ISecurityFacade securityFacade;

    @Autowired
    public IBusinessFacade businessFacade;

    /**
     * Taken from the SecurityBeanHelper singleton when the instance is constructed, not injected
     * by Spring like the fields above.
     */
    public IAuthorizationManager am = SecurityBeanHelper.getInstance()
            .getBean(IAuthorizationManager.class);


    public Logger log = Logger.getLogger(ActivityUserPool.class);

    /**
     * Stays null until Spring calls setApplicationContext; byInterface reads it to fetch the
     * selector bean.
     */
    public ApplicationContext appContext;

    /**
     * 从SecureUser转换为Participant
     *
     * @param secureUsers
     * @return
     */
    protected List<Participant> covertToParticipants(List<SecureUser> secureUsers) {
        // A null list yields an empty list. Otherwise each user id produces one person-type
        // Participant the first time it appears, in input order, so users A, B, A become
        // participants A, B; the map serves only as a seen-set keyed by id.
        if (secureUsers != null) {
            Map<String, Participant> participantMap = new HashMap<String, Participant>();
            Participant participant = null;
            List<Participant> participants = Lists.newArrayList();
            for (SecureUser secureUser : secureUsers) {

                if (participantMap.get(secureUser.getId()) == null) {
                    participant = new Participant();
                    participant.setTypeCode("person");
                    participant.setId(secureUser.getId());
                    participant.setName(secureUser.getName());
                    participants.add(participant);
                    participantMap.put(secureUser.getId(), participant);
                }
            }

            return participants;
        } else
            return Lists.newArrayList();
    }

    @Override
    public ResultContext byUserId(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        // Looks the user up with a null site and wraps the single result in a one-element list.
        String userId = (String) requestContext.getParameter("param1");
        List<SecureUser> list = Arrays.asList(am.retriveUserById(userId,
                null));
        rlt.addResult("result", covertToParticipants(list));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byRoleAndOrg(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        String roleId = (String) requestContext.getParameter("param1");
        String orgId = (String) requestContext.getParameter("param2");
        String queryType = (String) requestContext.getParameter("param3");

        List<SecureUser> list = byRoleAndOrg(roleId, orgId, queryType);
        rlt.addResult("result", covertToParticipants(list));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public List<SecureUser> byRoleAndOrg(String roleId, String orgId, String queryType) {
        // The first character of queryType is the type passed to the facade, and a second
        // character O switches to the one-organization query; blank or exactly N gives an empty
        // type. Examples: UO gives type U in one organization, U gives type U across
        // organizations, N gives an empty type, and NO gives type N in one organization.
        String type = StringUtils.isBlank(queryType) || "N".equals(queryType) ? "" : queryType.substring(0, 1);
        Boolean isOnlyOneOrg = (StringUtils.isNotBlank(queryType) && queryType.length() > 1 && "O".equals(queryType.substring(1, 2)));

        return isOnlyOneOrg ? securityFacade.retriveActiveUsersInOneOrgWithSpecificRole(roleId, orgId, type)
                                             : securityFacade.retriveActiveUsersWithSpecificRole(roleId, orgId, type);
    }

    @Override
    public ResultContext byGroupAndOrg(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        String groupId = (String) requestContext.getParameter("param1");
        String orgId = (String) requestContext.getParameter("param2");
        String queryType = (String) requestContext.getParameter("param3");

        List<SecureUser> userlists = byGroupAndOrg(groupId, orgId, queryType);
        rlt.addResult("result", covertToParticipants(userlists));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public List<SecureUser> byGroupAndOrg(String groupId, String orgId, String queryType) {
        // Parses queryType exactly as byRoleAndOrg does, then calls the group variants of the
        // facade.
        String type = StringUtils.isBlank(queryType) || "N".equals(queryType) ? "" : queryType.substring(0, 1);
        Boolean isOnlyOneOrg = (StringUtils.isNotBlank(queryType) && queryType.length() > 1 && "O".equals(queryType.substring(1, 2)));

        return isOnlyOneOrg ? securityFacade.retriveActiveUsersInOneOrgWithSpecificGroup(groupId, orgId, type)
                                             : securityFacade.retriveActiveUsersWithSpecificGroup(groupId, orgId, type);
    }

    @Override
    public ResultContext byRole(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        String roleId = (String) requestContext.getParameter("param1");
        log.info("select byRole " + roleId);
        // Queries with a null site, unlike byRoleSite, which restricts the lookup to the current
        // user's site.
        List<SecureUser> us = am.retriveUsersWithSpecificRole(roleId, null, true, true);
        log.info("select byRole " + us.size());
        rlt.addResult("result", covertToParticipants(us));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byRoleSite(RequestContext requestContext) {

        ResultContext rlt = new ResultContext();
        String roleId = (String) requestContext.getParameter("param1");
        log.info("select byRoleSite:" + roleId);

        // The site comes from the current user's scope data, so results depend on who triggers the
        // lookup.
        String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
        List<SecureUser> us = am.retriveUsersWithSpecificRoleAndSite(roleId,
                siteId);
        log.info("select byRoleSite count: " + us.size());
        rlt.addResult("result", covertToParticipants(us));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byOrg(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        String orgId = (String) requestContext.getParameter("param1");
        List<SecureUser> us = am.retriveActiveUsersOfGivenOrg(orgId, true);
        rlt.addResult("result", covertToParticipants(us));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byGroup(RequestContext requestContext) {
        ResultContext rlt = new ResultContext();
        String groupId = (String) requestContext.getParameter("param1");
        List<SecureUser> us = am.retriveUsersWithSpecificGroup(groupId, null, true, true);
        rlt.addResult("result", covertToParticipants(us));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byLoginUser(RequestContext requestContext) {
        // Builds the user from the session scope instead of querying the authorization manager, so
        // only id and name are set on it.
        ResultContext rlt = new ResultContext();
        List<SecureUser> users = Lists.newArrayList();
        UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
        SecureUser secureUser = new SecureUser();
        secureUser.setName(userInfoScope.getUserName());
        secureUser.setId(userInfoScope.getUserId());
        users.add(secureUser);
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext bySource(RequestContext requestContext) throws Exception {
        ResultContext rlt = new ResultContext();
        String userIds = (String) requestContext.getParameter("param1");
        // A null or empty param1 is rejected with a BusinessException before any lookup.
        if (StringUtils.isEmpty(userIds)) {
            throw new BusinessException("参与人列表不能为空！");
        }
        List<SecureUser> secureUsers = Lists.newArrayList();
        // Ids are split on bare commas and not trimmed. Each id is resolved through the MVC
        // service for its name, and covertToParticipants then drops repeats, so u1,u2,u1 gives two
        // participants.
        String[] ids = userIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            UserInfo user = itcMvcService.getUserInfoById(ids[i]);
            SecureUser secureUser = new SecureUser();
            secureUser.setId(ids[i]);
            secureUser.setName(user.getUserName());
            secureUsers.add(secureUser);
        }
        rlt.addResult("result", covertToParticipants(secureUsers));
        rlt.setSuccess(true);
        return rlt;
    }


    @Override
    public ResultContext bySourceExcept(RequestContext requestContext) throws Exception {
        ResultContext rlt = new ResultContext();
        String userIds = (String) requestContext.getParameter("param1");
        String parameter = (String) requestContext.getParameter("param2");
        List<String> except_new = new ArrayList<String>(0);
        // Collects excluded ids from param2 through param11, ten slots in all, splitting each
        // non-null value on commas. Example: param1 u1,u2,u3 with param2 u2 and param3 u3,u4
        // leaves only u1. Slots beyond param11 are ignored.
        for (int i = 2; i < 12; i++) {
            Object obj = requestContext.getParameter("param" + i);
            if (obj != null){
                String tmpUserStr = String.valueOf(obj);
                for (int j = 0; j < tmpUserStr.split(",").length; j++) {
                    except_new.add(tmpUserStr.split(",")[j]);
                }
            }
        }
        List<SecureUser> secureUsers = Lists.newArrayList();
        String[] ids = userIds.split(",");
        for (int i = 0; i < ids.length; i++) {
            // Exclusion is an exact string match, so a space around an id keeps it from matching.
            if (!except_new.contains(ids[i])){
                UserInfo user = itcMvcService.getUserInfoById(ids[i]);
                SecureUser secureUser = new SecureUser();
                secureUser.setId(ids[i]);
                secureUser.setName(user.getUserName());
                secureUsers.add(secureUser);
            }
        }
        rlt.addResult("result", covertToParticipants(secureUsers));
        rlt.setSuccess(true);
        return rlt;
    }


    @Override
    public ResultContext byHistroicAssignee(RequestContext requestContext) throws Exception {
        String taskDefKey = (String) requestContext.getParameter("param1");
        // The caller supplies the current Activiti Task under the key task, not as a numbered
        // parameter.
        Task task = (Task)requestContext.getParameter("task");
        List<SecureUser> users = byHistroicAssignee(taskDefKey, task);
        ResultContext rlt = new ResultContext();
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }

    private List<SecureUser> byHistroicAssignee(String taskDefKey, Task task) {
        List<SecureUser> userList = new ArrayList<SecureUser>();
        String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
        // Passes the current task's process instance id to getPreviousTasks and keeps every
        // historic task with the requested definition key. For each match it asks for the audit
        // users of that key, takes the comma-separated entry, and resolves each id in the current
        // user's site.
        List<HistoryInfoService.HistoricTask> previousTasks = workflowService.getPreviousTasks(String.valueOf(task.getProcessInstanceId()));
        for (HistoryInfoService.HistoricTask historicTask: previousTasks){
            if (taskDefKey.equals(historicTask.getTaskDefinitionKey())){
                List<String> processinstLists = new ArrayList<>();
                processinstLists.add(historicTask.getProcessInstanceId());
                Map<String, String> taskAuditUser = workflowService.getTaskAuditUser(processinstLists, taskDefKey);
                // The entry read is keyed by the current task's process instance id, not by the
                // historic task's. Every matching historic task adds the same users again;
                // covertToParticipants removes the repeats later.
                String users[] = taskAuditUser.get(task.getProcessInstanceId()).split(",");
                for (String user : users){
                    userList.add(am.retriveUserById(user,siteId));
                }
            }
        }
        return userList;
    }

    @Override
    public ResultContext byHistroicOrgAndRole(RequestContext requestContext) throws Exception {
        String taskDefKey = (String) requestContext.getParameter("param1");
        String roleId = (String) requestContext.getParameter("param2");
        String queryType = (String) requestContext.getParameter("param3");
        Task task = (Task)requestContext.getParameter("task");
        List<SecureUser> users = new ArrayList<SecureUser>();
        List<Organization> organizations = null;
        List<SecureUser> assignees = byHistroicAssignee(taskDefKey, task);
        // Only the organizations of the first resolved assignee are used, and with no historic
        // assignee the result is empty. Each organization code is queried through byRoleAndOrg
        // with the same role and queryType.
        if (assignees != null && assignees.size() !=0 ){
            organizations = assignees.get(0).getOrganizations();
        }
        if (organizations != null)
            for (Organization org1 : organizations) {
                List<SecureUser> list = byRoleAndOrg(roleId, org1.getCode(), queryType);
                for (SecureUser usr : list) {
                    // List.contains relies on SecureUser.equals, so users returned for several
                    // organizations are merged only as that method defines.
                    if (!users.contains(usr)) {
                        users.add(usr);
                    }
                }
            }
        ResultContext rlt = new ResultContext();
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byHistroicOrgAndGroup(RequestContext requestContext) throws Exception {
        String taskDefKey = (String) requestContext.getParameter("param1");
        String groupId = (String) requestContext.getParameter("param2");
        String queryType = (String) requestContext.getParameter("param3");
        Task task = (Task)requestContext.getParameter("task");
        List<SecureUser> users = new ArrayList<SecureUser>();
        List<Organization> organizations = null;
        List<SecureUser> assignees = byHistroicAssignee(taskDefKey, task);
        // Same as byHistroicOrgAndRole, using byGroupAndOrg for each organization of the first
        // assignee.
        if (assignees != null && assignees.size() !=0 ){
            organizations = assignees.get(0).getOrganizations();
        }
        if (organizations != null)
            for (Organization org1 : organizations) {
                List<SecureUser> list = byGroupAndOrg(groupId, org1.getCode(), queryType);
                for (SecureUser usr : list) {
                    if (!users.contains(usr)) {
                        users.add(usr);
                    }
                }
            }
        ResultContext rlt = new ResultContext();
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byVariable(RequestContext requestContext) throws Exception {
        String variable = (String)requestContext.getParameter("param1");
        org.activiti.engine.task.Task task = (Task)requestContext.getParameter("task");
        // The variable must hold a String of comma-separated user ids, such as u1,u2; any other
        // type fails the cast with a ClassCastException. A missing variable gives an empty result,
        // and each id is resolved in the current user's site.
        String userId = (String)workflowService.getVariable(task.getProcessInstanceId(),variable);
        ArrayList<SecureUser> users = new ArrayList<>();
        if (userId != null){
            String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
            String[] userIds = userId.split(",");
            for (int i = 0; i < userIds.length; i++) {
                String s = userIds[i];
                SecureUser user = am.retriveUserById(s,siteId);
                users.add(user);
            }
        }

        ResultContext rlt = new ResultContext();
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }

    @Override
    public ResultContext byInterface(RequestContext requestContext) throws Exception {
        String interfaceName = (String)requestContext.getParameter("param1");
        org.activiti.engine.task.Task task = (Task)requestContext.getParameter("task");
        // param1 is the name of a Spring bean that must implement ISelectUser. The bean receives
        // the process instance id, task id and authorization manager wrapped in SelectUserInfo,
        // and its users are used directly.
        SelectUserInfo selectUserInfo = new SelectUserInfo(task.getProcessInstanceId(),task.getId(),am);
        ISelectUser s = (ISelectUser)appContext.getBean(interfaceName);
        List<SecureUser> users = s.selectUser(selectUserInfo);
        ResultContext rlt = new ResultContext();
        rlt.addResult("result", covertToParticipants(users));
        rlt.setSuccess(true);
        return rlt;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Spring calls this during bean setup; byInterface fails if it has not run.
        appContext = applicationContext;
    }

}
