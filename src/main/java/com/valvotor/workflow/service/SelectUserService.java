/*
 * Resolves lists of SecureUser candidates for workflow tasks through several strategies: a direct
 * user id, role or group (optionally scoped to an organization or site), the organizations of a
 * previous task's handler, a comma-separated process variable, the current task's candidate links,
 * or a named Spring bean. The bean is prototype scoped, so each instance carries its own
 * processInstId and taskId. Callers must set these through the setters before calling the history,
 * variable, candidate or interface methods. Site ids come from the current user's scope through
 * ItcMvcService, and user lookups go through an authorization manager fetched from
 * SecurityBeanHelper rather than injected.
 */
package com.valvotor.workflow.service;

import com.valvotor.itc.SecurityBeanHelper;
import com.valvotor.itc.dto.sec.Organization;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.facade.sec.ISecurityFacade;
import com.valvotor.itc.manager.sec.IAuthorizationManager;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.workflow.bean.SelectUserInfo;
import com.valvotor.workflow.interfaces.SelectUserInterface;
import com.valvotor.workflow.service.HistoryInfoService.HistoricTask;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.json.JSONObject;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

//TODO:检查返回SecureUser列表数目是否为一个时抛信息提示

@Component
@Scope(value = "prototype")
public class SelectUserService implements ApplicationContextAware{
	private static Logger log = Logger.getLogger(SelectUserService.class);
	@Autowired HistoryInfoService historyInfoService;
	@Autowired RuntimeService runtimeService;
	@Autowired TaskService taskService;
	@Autowired
	ItcMvcService itcMvcService;
	@Autowired ISecurityFacade securityFacade;
	private ApplicationContext appContext;
	
	/**
	 * Read by byHistroicAssignee, the fallback branches of the byHistroic* methods, byVariable and
	 * byInterface. It stays null until setProcessInstId is called.
	 */
	String processInstId;
	/**
	 * Read only by byPreTaskCandidate and byInterface. The locals named taskId in the fallback
	 * branches shadow it.
	 */
	String taskId;
	/**
	 * Fetched once when the instance is constructed, from SecurityBeanHelper rather than Spring
	 * injection.
	 */
	IAuthorizationManager authorizationManager = SecurityBeanHelper.getInstance().getBean(IAuthorizationManager.class);
	
	public void setProcessInstId(String pid){
		this.processInstId=pid;
	}
	
	public void setTaskId(String tid){
		this.taskId = tid;
	}
	
	/**
	 * Wraps the single looked-up user in a fixed-size one-element list. The site is the current
	 * user's site.
	 */
	public List<SecureUser> byUserId(String uid) {
		String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
		return Arrays.asList(authorizationManager.retriveUserById(uid, siteId));
	}

	@Deprecated
	public List<SecureUser> byRoleAndOrg(String roleId, String orgId) {
		return authorizationManager.retriveUsersWithSpecificRole(roleId, orgId, true, true);
	}

	/**
	 * Delegates to the security facade with a caller-supplied queryType. The deprecated overload
	 * instead calls the authorization manager with two fixed true flags.
	 */
	public List<SecureUser> byRoleAndOrg(String roleId, String orgId,String queryType) {
		return securityFacade.retriveActiveUsersWithSpecificRole(roleId, orgId, queryType);
	}
	public List<SecureUser> byGroupAndOrg(String groupId, String orgId,String queryType) {
		log.info("byGroupAndOrg(String groupId, String orgId,String queryType).");
		List<SecureUser> userlists = securityFacade.retriveActiveUsersWithSpecificGroup(groupId, orgId, queryType);
		// Both branches return the same list unchanged. The loop only logs each user, and a null
		// or empty result passes straight through.
		if(userlists!=null&&userlists.size()!=0){
			for(SecureUser secureUser:userlists){
				log.info(secureUser.getId()+"--"+secureUser.getName());
			}
			return userlists;
		}
		return userlists;
	}
	public List<SecureUser> byGroupAndOrgCode(String groupId, String deptCode,String queryType) {
		log.info("byGroupAndOrgCode(String groupId, String orgId,String queryType).");
		return securityFacade.retriveActiveUsersInOneOrgWithSpecificGroup(groupId, deptCode, queryType);
	}
	public List<SecureUser> byRole(String roleId) {
		log.info("select byRole "+roleId);
		// A null organization leaves the role query unscoped. Each returned user is then stamped
		// with the caller's current site, which changes the returned objects themselves.
		List<SecureUser> users = authorizationManager.retriveUsersWithSpecificRole(roleId, null, true, true);
		String currentSite = itcMvcService.getUserInfoScopeDatas().getSiteId();
		for (SecureUser secuser : users){
			secuser.setCurrentSite(currentSite);
		}
		log.info("select byRole "+users.size());
		return users;
	}
	
	public List<SecureUser> byRoleSite(String roleId) {
		log.info("select byRoleSite:"+roleId);
		String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
		List<SecureUser> users = authorizationManager.retriveUsersWithSpecificRoleAndSite(roleId, siteId);
		log.info("select byRoleSite count: "+users.size());
		return users;
	}
	/**
	 * Same as the overload above, but the site is given by the caller instead of taken from the
	 * user scope.
	 */
	public List<SecureUser> byRoleSite(String roleId,String siteId) {
		log.info("select byRoleSite:"+roleId);
		List<SecureUser> users = authorizationManager.retriveUsersWithSpecificRoleAndSite(roleId, siteId);
		log.info("select byRoleSite count: "+users.size());
		return users;
	}
	
	public List<SecureUser> byOrg(String orgId) {
		return authorizationManager.retriveActiveUsersOfGivenOrg(orgId, true);
	}

	public List<SecureUser> byGroup(String groupId) {
		return authorizationManager.retriveUsersWithSpecificGroup(groupId, null, true, true);
	}

	/**
	 * Scans the tasks returned by getFakePreviousTasks for this instance and keeps those whose
	 * definition key matches. Each one is resolved through its owner id in the current site, so a
	 * key that appears twice yields two entries, in list order.
	 */
	public List<SecureUser> byHistroicAssignee(String taskDefKey) {
		List<SecureUser> users = new ArrayList<SecureUser>();
		HistoricTask task;
		log.info("processInstId is "+processInstId);
		List<HistoricTask> tasks = historyInfoService.getFakePreviousTasks(processInstId);
		Iterator<HistoricTask> iter = tasks.iterator();
		while (iter.hasNext()) {
			task = iter.next();			
			if(task!=null)
				log.info("############ task defid is "+task.getTaskDefinitionKey());
			else
				log.info("########### task is null");
			if (taskDefKey.equals(task.getTaskDefinitionKey())) {
				users.add(authorizationManager.retriveUserById(task.getOwner(),itcMvcService.getUserInfoScopeDatas().getSiteId()));	
			}
		}

		return users;
	}

	public List<SecureUser> byHistroicOrgAndRole(String taskDefKey, String roleId,String queryType) {
		List<SecureUser> users = new ArrayList<SecureUser>();
		//按order升序, assignees.get(0)即是task的历史处理人
		List<SecureUser> assignees = byHistroicAssignee(taskDefKey);//实体用户列表,现仅一个实体
		
		/**
		 * 通常获取到的是当前任务的前一个任务的处理人,像保存按钮类型的通过审核任务回退到起草部分,回退+提交时,该处则获得不到正确的处理人
		 */
		if (assignees!=null&&assignees.size()!=0){
			// Only the first matched handler is used. For each of their organizations, users with
			// the role in that organization code are added. List.contains, which relies on
			// SecureUser.equals, drops repeats. Example: orgs D1→{u1,u2} and D2→{u2,u3} give
			// [u1,u2,u3].
			for (Organization organization : assignees.get(0).getOrganizations()){//一个用户在一个或多个部门任职
				List<SecureUser> list = byRoleAndOrg(roleId, organization.getCode(),queryType);
				for (SecureUser user : list)
					if (!users.contains(user)){
						users.add(user);
					}
			}
		}else{
			// Used when no historic handler matched: it takes the first active task with this key
			// and the user on its first identity link. An empty link list makes get(0) throw, and
			// no active task gives an empty result.
			List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstId)
		   .taskDefinitionKey(taskDefKey).list();
			
			if(tasks.size()!=0){
				String taskId = tasks.get(0).getId();
				IdentityLink ilink = taskService.getIdentityLinksForTask(taskId).get(0);
				SecureUser user = authorizationManager.retriveUserById(ilink.getUserId(),itcMvcService.getUserInfoScopeDatas().getSiteId());
				for (Organization organization : user.getOrganizations()){//一个用户在一个或多个部门任职
					List<SecureUser> list = byRoleAndOrg(roleId, organization.getCode(),queryType);
					for (SecureUser usr : list)
						if (!users.contains(usr)){
							users.add(usr);
						}
				}
			}
		}
		return users;
	}
	
	public List<SecureUser> byHistroicOrgAndGroup(String taskDefKey, String groupId,String queryType) {
		List<SecureUser> users = new ArrayList<SecureUser>();
		//历史处理人SecureUser列表
		List<SecureUser> assignees = byHistroicAssignee(taskDefKey);
		/**
		 * 通常获取到的是当前任务的前一个任务的处理人,像保存按钮类型的通过审核任务回退到起草部分,回退+提交时,该处则获得不到正确的处理人
		 */
		if (assignees!=null&&assignees.size()!=0){
			//一个用户在一个或多个部门任职
			for (Organization organization : assignees.get(0).getOrganizations()){
				// Mirrors byHistroicOrgAndRole, but it queries group membership per organization
				// code through byGroupAndOrg.
				List<SecureUser> list = byGroupAndOrg(groupId, organization.getCode(),queryType);
				for (SecureUser user : list)
					if (!users.contains(user)){
						users.add(user);
					}
			}
		}else{
			List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstId)
		   .taskDefinitionKey(taskDefKey).list();
			
			if(tasks.size()!=0){
				String taskId = tasks.get(0).getId();
				IdentityLink ilink = taskService.getIdentityLinksForTask(taskId).get(0);
				SecureUser user = authorizationManager.retriveUserById(ilink.getUserId(),itcMvcService.getUserInfoScopeDatas().getSiteId());
				for (Organization organization : user.getOrganizations()){//一个用户在一个或多个部门任职
					List<SecureUser> list = byGroupAndOrg(groupId, organization.getCode(),queryType);
					for (SecureUser usr : list)
						if (!users.contains(usr)){
							users.add(usr);
						}
				}
			}
		}
		return users;
	}
	
	public List<SecureUser> byHistroicOrgAndRole(String taskDefKey, String roleId) {
		// Passes an empty queryType to the three-argument form.
		return byHistroicOrgAndRole(taskDefKey, roleId,"");
	}

	public List<SecureUser> byHistroicOrgAndSpecGroup(String taskDefKey, String roleexpr){
		// Type 2 makes byHistroicOrgAndExpr resolve ids as groups, and the role variant below
		// passes 1 for roles.
		return byHistroicOrgAndExpr(taskDefKey,roleexpr,2);
	}

	public List<SecureUser> byHistroicOrgAndSpecRole(String taskDefKey, String roleexpr){
		return byHistroicOrgAndExpr(taskDefKey,roleexpr,1);
	}
	
	// roleexpr为部门编码到角色/组Id的JSON映射，未匹配的部门使用"other"；type为1按角色，否则按组
	public List<SecureUser> byHistroicOrgAndExpr(String taskDefKey, String roleexpr,int type) {
		log.info("taskDefKey is "+taskDefKey + "  roleexpr is "+roleexpr);
		List<SecureUser> users = new ArrayList<SecureUser>();
		List<SecureUser> assignees = byHistroicAssignee(taskDefKey);
		JSONObject jsonobject = JSONObject.fromObject(roleexpr);
		String exprId = null;
		/**
		 * 通常获取到的是当前任务的前一个任务的处理人,像保存按钮类型的通过审核任务回退到起草部分,回退+提交时,该处则获得不到正确的处理人
		 */

		if (assignees!=null&&assignees.size()!=0){
			for (Organization organization : assignees.get(0).getOrganizations()){
				log.info("assignee's dept is "+organization.getCode());
				// Example: with roleexpr {"D01":"r1","other":"r2"}, an org D01 maps to r1 and D02
				// maps to r2. If a code has no entry and there is no "other" key, json-lib's
				// getString throws.
				exprId = (jsonobject.containsKey(organization.getCode())?jsonobject.getString(organization.getCode()):jsonobject.getString("other")); 	
				// The organization only chooses the id. byRole and byGroup then query without any
				// organization scope, so members of every organization are returned.
				List<SecureUser> list = (type==1?byRole(exprId):byGroup(exprId));
				for (SecureUser usr : list)
					if (!users.contains(usr)){
						users.add(usr);
					}
			}
		}
		else{
			List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstId)
			   .taskDefinitionKey(taskDefKey).list();
			
			if(tasks.size()!=0){
				String taskId = tasks.get(0).getId();
				IdentityLink ilink = taskService.getIdentityLinksForTask(taskId).get(0);
				SecureUser user = authorizationManager.retriveUserById(ilink.getUserId(),itcMvcService.getUserInfoScopeDatas().getSiteId());
				for (Organization organization : user.getOrganizations()){
					exprId = (jsonobject.containsKey(organization.getCode())?jsonobject.getString(organization.getCode()):jsonobject.getString("other")); 	
					List<SecureUser> list = (type==1?byRole(exprId):byGroup(exprId));
					for (SecureUser usr : list)
						if (!users.contains(usr)){
							users.add(usr);
						}
				}
			}
		}
		
		return users;
	}
	
	public List<SecureUser> byPreTaskCandidate() {
		//获取本流程实例中上一任务候选人SecureUser列表
		ArrayList<SecureUser> users = new ArrayList<SecureUser>();
		String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
		for (IdentityLink identityLink : taskService.getIdentityLinksForTask(taskId)){
			// Only links of type "candidate" are kept. The links are read from the task whose id
			// is in the taskId field, so setTaskId must have been called.
			if(identityLink.getType().equals("candidate"))
				users.add(authorizationManager.retriveUserById(identityLink.getUserId(), siteId));
		}

		return users;
	}
	
	public List<SecureUser> byLoginUser(){
		ArrayList<SecureUser> users = new ArrayList<SecureUser>();
		UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
		// Builds a new SecureUser from the session scope with only name and id set. No directory
		// lookup is done, so other fields stay unset.
		SecureUser secureUser = new SecureUser();
		secureUser.setName(userInfoScope.getUserName());
		secureUser.setId(userInfoScope.getUserId());
		users.add(secureUser);
		return users;
		
	}
	
	/**
	 * 用variable方式实现“选择处理人”
	 * @param variableName 流程变量的名字
	 * @return
	 */
	public List<SecureUser> byVariable(String variableName){
		ArrayList<SecureUser> users = new ArrayList<SecureUser>();
		//获取本流程实例中variableName变量的值，格式是“='user0001','user0002',...”
		String userId = (String)runtimeService.getVariable(processInstId, variableName);
		if(userId!=null){//若userId不为空。则获得指定id的用户，加到返回结果中
			String siteId = itcMvcService.getUserInfoScopeDatas().getSiteId();
			//用userId当前的，用逗号分隔的字符串转换成数组
			String[] userIds = userId.split(",");
			for(int i=0;i<userIds.length;i++){
				String id = userIds[i];
				SecureUser user = authorizationManager.retriveUserById(id, siteId);
				users.add(user);
			}	
		}
		return users;
	}

	public List<SecureUser> byInterface(String component) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
		//根据component得到获取到实现类
		SelectUserInterface selectUserInterface = (SelectUserInterface) appContext.getBean(component);
		// Hands the implementation this instance's processInstId, taskId and authorization
		// manager.
		SelectUserInfo selectUserInfo = new SelectUserInfo(processInstId,taskId,authorizationManager);
		return selectUserInterface.selectUsers(selectUserInfo);
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// Spring calls this when creating the bean. byInterface depends on the stored context to
		// look up implementations by name.
		appContext = applicationContext;
	}
}
