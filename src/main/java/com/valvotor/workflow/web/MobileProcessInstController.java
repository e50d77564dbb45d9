/*
 * Handles a mobile approval client's JSON requests that move a workflow process instance forward
 * or back, one screen at a time. Each endpoint parses the request body with fastjson and finds the
 * module's main form, which is a form without a parent. It reads the first row of that form's data
 * array to get processInstId and checks that the caller is a candidate of the first active task.
 * Forward submission goes getNextTask, then getNextTaskAssignees, then complete, and rollback goes
 * getPreviousTasks, then getPreviousAssignee, then rollback; each reply's targetURL names the next
 * step. Replies carry retcode 1 on success or -1 with a message code on failure; submissions are
 * executed by the module's MobileBusinessInterface bean, while rollback calls the workflow service
 * directly.
 */
package com.valvotor.workflow.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valvotor.formconf.service.FormService;
import com.valvotor.formconf.service.IWfProcessModuleManager;
import com.valvotor.itc.bean.workflow.Form;
import com.valvotor.itc.bean.workflow.ProcessActivityConf;
import com.valvotor.itc.bean.workflow.ProcessVariable;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.manager.sec.IAuthorizationManager;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.mvc.bean.module.WfProcessModule;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.workflow.bean.TaskDefInfo;
import com.valvotor.workflow.service.HistoryInfoService;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.core.MobileBusinessInterface;
import com.valvotor.workflow.utils.TimssUrlUtils;
import com.valvotor.workflowconf.service.ProcessActivityConfService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/workflow/mobileProcess")
public class MobileProcessInstController {
	
	Logger logger = Logger.getLogger(MobileProcessInstController.class);

    /** 表单配置维护service*/
    @Autowired
    private FormService formService;
	
    /** 工作流 服务类*/
    @Autowired
    private WorkflowService workflowService;
	
    @Autowired
    private ItcMvcService itcMvcService;
    
    @Autowired
    private IAuthorizationManager iAuthorizationManager;
    
    @Autowired
    IWfProcessModuleManager processModuleManager;
    
    @Autowired
    ProcessActivityConfService processActivityConfService;
    
	/**
	 * Base prefix put in front of the relative targetURL values below; copied once when the class
	 * is loaded.
	 */
	private static String TIMS_URL = TimssUrlUtils.TIMS_URL;
	
	/**
	 * 提交流程（获取下一环节任务）
	 * @param entity
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/getNextTask")
	public Map<String, Object> getNext(HttpEntity<String> entity) throws Exception {
		
		// Context of the current request; its user id is matched against the active task's
		// candidate users further down.
		UserInfoScope infoScope = itcMvcService.getUserInfoScopeDatas();
		
		String params = entity.getBody();
		String formCode = null;
		
		// The body must be a JSON object for this cast to hold; this line runs before the try, so
		// a parse or cast failure propagates out of the method instead of becoming a retcode -1
		// reply.
		JSONObject json = (JSONObject) JSON.parse(params);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			// A module and site with no configured forms ends the request early, with no workflow
			// change made.
			if (forms == null || forms.size() <= 0) {
				//判断 moduleId 和 siteid 对应的表单是否存在
				resultMap.put("retcode", -1);
				resultMap.put("msg", "该站点下没有对应的表单");
				logger.info("=====================该站点下没有对应的表单========================");
				return resultMap;
			} else {
				// The main form is the first one whose parentId is null; if none matches, formCode
				// stays null and the lookup below finds nothing.
				for (Form fm : forms) {
					String parentId = fm.getParentId();
					if(parentId == null) {
						formCode = fm.getFormCode();
						break;
					}
				}
			
				// The client sends each form's rows under a key equal to its formCode, as a JSON
				// array string; only the first row is used, and it must carry processInstId.
				String formData = json.getString(formCode);
				JSONArray dataArray = JSONArray.parseArray(formData);
				
				// The raw cast works because a fastjson JSONArray is a List and the object rows it
				// parses are JSONObjects, which are Maps.
				List<Map<String,Object>> list = (List) dataArray;
				
				Map<String,Object> currentMap = list.get(0);
				String processInstId = (String) currentMap.get("processInstId");
				/*******************判断审批人是否是待办人 start  *******************/
				List<Task> queryTasks = workflowService.getActiveTasks(processInstId);
				
				// Only the first active task is checked. An empty task list throws
				// IndexOutOfBoundsException, which the catch below turns into ERR_PARAMS.
				List<String> candidateUsers = workflowService.getCandidateUsers(queryTasks.get(0).getId());
				// A caller who is not a candidate gets retcode -1 before any variable is written
				// or any task is completed.
				if(!candidateUsers.contains(infoScope.getUserId())) {
					resultMap.put("retcode", -1);
					resultMap.put("msg", "ERR_PARAMS");
					return resultMap;
				}
				
				//设置变量
				List variableList = (List) currentMap.get("wfVariableList");
				
				// Each entry is re-serialized and read as a ProcessVariable only to get its
				// fieldCode; the value comes from the same-named field of the first row. For
				// example, fieldCode "amount" sets process variable amount to
				// currentMap.get("amount"). These writes happen before the next task keys are
				// looked up.
				if(variableList != null && variableList.size() > 0) {
					for (Object object : variableList) {
						String variableJsonstring = JSON.toJSONString(object);
						ProcessVariable dataObj = JSON.parseObject(variableJsonstring, ProcessVariable.class);
						workflowService.setVariable(processInstId, dataObj.getFieldCode(), currentMap.get(dataObj.getFieldCode()));
					}
				}
				
				
				// Task definition keys that follow the current active task; an empty or null
				// result means there is no next user task, which is handled by the else branch.
				List<String> taskKeynames = workflowService.getNextTaskDefKeys(processInstId,queryTasks.get(0).getTaskDefinitionKey());
				
				if(taskKeynames!=null&&taskKeynames.size()>0){
					String nextTaskKey = taskKeynames.get(0);
					String processDefId = queryTasks.get(0).getProcessDefinitionId();
					TaskDefInfo taskDefInfo = workflowService.getTaskDefInfoByTaskDefKey(processDefId, nextTaskKey);
					String taskDefName = taskDefInfo.getName();
					// Stores the chosen key under nextflow so that firstCompleteByJsonParams reads
					// it the same way it would from a client that posted it.
					json.put("nextflow",nextTaskKey);		//放入下一节点的taskKey
					// With exactly one user for the next node, the helper submits at once and
					// marks singleAssignee Y, and that result is returned as is. With several
					// users, with none, or when the helper fails (no singleAssignee key), its map
					// is dropped and the node-confirmation reply below is sent instead.
					Map<String, Object> tempResultMap = firstCompleteByJsonParams(json);
					
					if("Y".equals(tempResultMap.get("singleAssignee"))) {
						//单办理人提交流程并返回结果
						return tempResultMap;
					}
					
					// The reply offers the single next node, preselected, and sends the client to
					// getNextTaskAssignees; "${TIMSS_BRIDGE}" is passed to the client as literal
					// text.
					List<net.sf.json.JSONObject> items = new ArrayList<net.sf.json.JSONObject>();
					
					net.sf.json.JSONObject nextNodeData = new net.sf.json.JSONObject();
					nextNodeData.put("id", nextTaskKey);
					nextNodeData.put("title", taskDefName);
					nextNodeData.put("checked", true);
					
					items.add(nextNodeData);
					
					resultMap.put("retcode", 1);
					resultMap.put("title", "选择流程");
					resultMap.put("field", "nextflow");
					resultMap.put("items", items);
					resultMap.put("routeId", "TodoRadioListFlow");
					resultMap.put("url","${TIMSS_BRIDGE}");
					resultMap.put("targetURL", TIMS_URL+"workflow/mobileProcess/getNextTaskAssignees.do");
					resultMap.put("msg", "RET_FLOW");
					return resultMap;
				}else{
					UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
					String operUserId = userInfoScope.getUserId();
					String opinion = json.getString("opinion");
					WfProcessModule wfProcessModule = processModuleManager.queryDetail(moduleId, siteid);
					MobileBusinessInterface mobileBusinessInterface = itcMvcService.getBeans(wfProcessModule.getServiceName(), MobileBusinessInterface.class);
					WFBean wfBean = new WFBean();
					wfBean.setCurrentTaskId(queryTasks.get(0).getId());
					// There is no next node to pick an assignee for, so the operator's own id is
					// passed as the next user.
					wfBean.setNextUserId(operUserId);
					wfBean.setAuditMsg(opinion);
					List<String> itemCodes = new ArrayList<>();
					// A second pass splits the forms. Any form whose parentId is null or empty
					// counts as main, and formCode ends as the last such form; every other form is
					// a child whose data is collected from the request.
					for (Form fm : forms) {
						String parentId = fm.getParentId();
						if(StringUtils.isEmpty(parentId)) {
							formCode = fm.getFormCode();
						}else{
							itemCodes.add(fm.getFormCode());
						}
					}
					// Maps form code to that form's raw JSON string. The main form is always put
					// in, even when the request has no data for it.
					Map<String, Object> itemMap  = new HashMap<String, Object>();
					itemMap.put(formCode, formData);
					
					if(itemCodes != null && itemCodes.size() > 0) {
						
						for (String str : itemCodes) {
							// A child form is included only when the request has its key and a
							// non-empty value.
							if (json.containsKey(str)) {
								String subFormData = json.getString(str);
								
								if(StringUtils.isNotEmpty(subFormData)) {
									
									itemMap.put(str, subFormData);
								}
							}
						}
					}
					
					wfBean.setItemMap(itemMap);
					wfBean.setBusinessType(moduleId);
					// WFBean here carries no siteid or nextTaskDefKey, unlike the one built in
					// secondCompleteByJsonParams.
					mobileBusinessInterface.execute(wfBean, userInfoScope.getSecureUser());
					resultMap.put("retcode", 1);
					resultMap.put("msg", "FIN_FINISH");
					return resultMap;
				}
			}
		}catch (Exception e) {
			// Any failure in the steps above, including a bad index or a null lookup, is logged
			// and reported as ERR_PARAMS.
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		
		return resultMap;
	}
	
	
	/** 判断审批人是否是流程实例当前待办的候选人 */
	private boolean isCandidate(String processInstId, String userId) {
		// Uses the first active task only. An empty list throws IndexOutOfBoundsException; both
		// callers call this inside their try blocks, so it ends as ERR_PARAMS.
		List<Task> queryTasks = workflowService.getActiveTasks(processInstId);
		return workflowService.getCandidateUsers(queryTasks.get(0).getId()).contains(userId);
	}
	
	/**
	 * Converts currentMap.get(varName) to the type named by typeName by parsing its string form.
	 * For example, "Int" with 42 gives Integer 42. An unknown type name returns null. A missing
	 * value becomes the text "null", which String returns as is and the numeric types reject with
	 * NumberFormatException.
	 */
	private Object getVarValue(Map<String, Object> currentMap,String varName,String typeName){
		
		Object result = null;
		
		String valueString = String.valueOf(currentMap.get(varName));
		
		if (typeName.equals("Int")){
			result = Integer.valueOf(valueString);
		}else if (typeName.equals("String")){
			result = valueString;
		}else if (typeName.equals("Float")){
			result = Float.valueOf(valueString);
		}else if (typeName.equals("Long")){
			result = Long.valueOf(valueString);
		}else if (typeName.equals("Double")){
			result = Double.valueOf(valueString);
		}else if (typeName.equals("BigDecimal")){
			// Goes through Long.valueOf, so only whole numbers convert; text such as "1.5" throws
			// NumberFormatException.
			result = BigDecimal.valueOf(Long.valueOf(valueString));
		}else if (typeName.equals("Boolean")){
			result = Boolean.valueOf(valueString);
		}else if (typeName.equals("Short")){
			result = Short.valueOf(valueString);
		}
		
		return result;
		
	}
	
	/**
	 * 提交流程（获取办理人）
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/getNextTaskAssignees")
	public Map<String, Object> getNextTaskAssignees(HttpEntity<String> entity) {
		
		String formCode = null;
		
		String params = entity.getBody();
		JSONObject json = (JSONObject) JSON.parse(params);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			// Key of the node the client confirmed from getNextTask's reply.
			String nextTaskKey = json.getString("nextflow");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(parentId == null) {
					formCode = fm.getFormCode();
					break;
				}
			}
			
			String formData = json.getString(formCode);
			JSONArray dataArray = JSONArray.parseArray(formData);
			
			List<Map<String,Object>> list = (List) dataArray;
			
			Map<String,Object> currentMap = list.get(0);
			String processInstId = (String) currentMap.get("processInstId");
			
			List<Task> queryTasks = workflowService.getActiveTasks(processInstId);
			String taskId = queryTasks.get(0).getId();
			// Same candidate check as getNextTask, repeated because each step is a separate
			// request.
			if(!workflowService.getCandidateUsers(taskId).contains(itcMvcService.getUserInfoScopeDatas().getUserId())) {
				resultMap.put("retcode", -1);
				resultMap.put("msg", "ERR_PARAMS");
				return resultMap;
			}
			
			// Users configured for the chosen next node; the list can name the same user more than
			// once.
			List<SecureUser> selectedUsers = workflowService.selectUsersByTaskKey(processInstId, nextTaskKey,taskId);
			
			//按用户id去重
			List<SecureUser> secureUsers = new ArrayList<>();
			// Set.add returns false for an id already seen, so the first occurrence is kept and
			// order is preserved; for example, ids [a, b, a] become [a, b].
			Set<String> set = new HashSet<>();
			for(SecureUser user:selectedUsers) {
				if(set.add(user.getId())) {
					secureUsers.add(user);
				}
			}
			
			// Several users lead to a selection list with every user preselected. Zero users match
			// neither branch, so the reply is an empty map with no retcode.
			if(secureUsers.size()>1){
				resultMap.put("singleAssignee", "N");		//多办理人
				List<net.sf.json.JSONObject> items = new ArrayList<net.sf.json.JSONObject>();
				for(SecureUser secUser : secureUsers){
					net.sf.json.JSONObject nextNodeData = new net.sf.json.JSONObject();
					nextNodeData.put("title", secUser.getName());
					nextNodeData.put("key", secUser.getId());
					nextNodeData.put("checked", true);
					items.add(nextNodeData);
					}
				resultMap.put("retcode", 1);
				resultMap.put("field", "assignee");
				resultMap.put("items", items);
				WfProcessModule wfProcessModule = processModuleManager.queryDetail(moduleId, siteid);
				String processDefKey = wfProcessModule.getProcessDefKey();
				// The next node's activity configuration decides checkbox versus radio list:
				// mutiselect "Y" allows several assignees. A null configuration throws here and
				// ends as ERR_PARAMS.
				ProcessActivityConf processActivityConf = processActivityConfService.queryListByWfDefKeyAndNodeDefId(processDefKey, nextTaskKey);
				String mutiselect = processActivityConf.getMutiselect();
				if("Y".equals(mutiselect)) {
					resultMap.put("routeId", "TodoCheckList");
				}else {
					resultMap.put("routeId", "TodoRadioList");
				}
				
				resultMap.put("title", "请选择审批人");
				resultMap.put("url","${TIMSS_BRIDGE}");
				// The client posts the chosen assignees to complete next.
				resultMap.put("targetURL", TIMS_URL+"workflow/mobileProcess/complete.do");
				resultMap.put("msg", "RET_ASSIGNEE");
			}
			else if(secureUsers.size()==1){
				List<String> secUserIdList = new ArrayList<String>();
				secUserIdList.add(secureUsers.get(0).getId());
				
				// The single user id is encoded as a JSON array string such as ["u1"], the same
				// shape the selection lists post to complete, and the submission runs immediately.
				json.put("assignee", JSON.toJSONString(secUserIdList));
				resultMap = secondCompleteByJsonParams(json);
				// Tells the client that the submission already happened and no selection screen
				// follows.
				resultMap.put("singleAssignee", "Y");
			}
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		return resultMap;
	}
	
	/**
	 * Called by getNext after it has checked candidacy and set nextflow; this method does no
	 * candidacy check itself. Several users give a selection reply with singleAssignee N, one user
	 * is submitted through secondCompleteByJsonParams, and none gives an empty map. It does not
	 * remove duplicate ids, so [a, a] counts as more than one user.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> firstCompleteByJsonParams(JSONObject json) {
		
		String formCode = null;
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			String nextTaskKey = json.getString("nextflow");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(parentId == null) {
					formCode = fm.getFormCode();
					break;
				}
			}
			
			String formData = json.getString(formCode);
			JSONArray dataArray = JSONArray.parseArray(formData);
			
			List<Map<String,Object>> list = (List) dataArray;
			
			Map<String,Object> currentMap = list.get(0);
			String processInstId = (String) currentMap.get("processInstId");
			
			List<Task> queryTasks = workflowService.getActiveTasks(processInstId);
			String taskId = queryTasks.get(0).getId();
			// Users for the next node, looked up with the current active task's id.
			List<SecureUser> secureUsers = workflowService.selectUsersByTaskKey(processInstId, nextTaskKey,taskId);
			
			if(secureUsers.size()>1){
				resultMap.put("singleAssignee", "N");		//多办理人
				List<net.sf.json.JSONObject> items = new ArrayList<net.sf.json.JSONObject>();
				for(SecureUser secUser : secureUsers){
					net.sf.json.JSONObject nextNodeData = new net.sf.json.JSONObject();
					nextNodeData.put("title", secUser.getName());
					nextNodeData.put("key", secUser.getId());
					items.add(nextNodeData);
					}
				resultMap.put("retcode", 1);
				resultMap.put("field", "assignee");
				resultMap.put("items", items);
				resultMap.put("routeId", "TodoCheckList");
				
				resultMap.put("url","${TIMSS_BRIDGE}");
				resultMap.put("targetURL", "${TIMSS}workflow/mobileProcess/complete.do");
				resultMap.put("msg", "RET_ASSIGNEE");
				return resultMap;
			}
			else if(secureUsers.size()==1){
				List<String> secUserIdList = new ArrayList<String>();
				secUserIdList.add(secureUsers.get(0).getId());
				
				json.put("assignee", JSON.toJSONString(secUserIdList));
				// Replaces the map with the submission result, so retcode and msg reflect what the
				// business bean did.
				resultMap = secondCompleteByJsonParams(json);
				resultMap.put("singleAssignee", "Y");		//单办理人提交流程,并返回提交结果
			}
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		return resultMap;
	}
	
	/**
	 * 提交流程
	 * @param json
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> secondCompleteByJsonParams(JSONObject json) {
		
		// Builds a WFBean from the request and runs the module's business bean. Both callers have
		// already checked candidacy, and the json must already carry nextflow and assignee.
		UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			
			WFBean wfBean = new WFBean();
			String formCode = null;
			List<String> itemCodes = new ArrayList<>();
			
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			String nextTaskKey = json.getString("nextflow");
			String opinion = json.getString("opinion");
			String assignee = json.getString("assignee");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			// Same split as in getNextTask: the last form with an empty parentId is main, and all
			// others are child forms.
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(StringUtils.isEmpty(parentId)) {
					formCode = fm.getFormCode();
				}else{
					itemCodes.add(fm.getFormCode());
				}
			}
			
			Map<String, Object> itemMap  = new HashMap<String, Object>();
			String formData = json.getString(formCode);
			itemMap.put(formCode, formData);
			
			if(itemCodes != null && itemCodes.size() > 0) {
				
				for (String str : itemCodes) {
					if (json.containsKey(str)) {
						String subFormData = json.getString(str);
						
						if(StringUtils.isNotEmpty(subFormData)) {
							
							itemMap.put(str, subFormData);
						}
					}
				}
			}
			
			wfBean.setItemMap(itemMap);
			wfBean.setSiteid(siteid);
			wfBean.setBusinessType(moduleId);
			wfBean.setAuditMsg(opinion);
			wfBean.setNextTaskDefKey(nextTaskKey);
			// The assignee JSON array, for example ["u1","u2"], is joined to "u1,u2" by adding a
			// comma after each id and cutting the last one off. An empty array leaves "" and
			// substring(0, -1) throws, which ends as ERR_PARAMS. With no assignee, nextUserId is
			// not set.
			if(StringUtils.isNotEmpty(assignee)) {
				List<String> assignees = JSON.parseObject(assignee, List.class);
				String nextUserId = "";
				for (Object str : assignees) {
					nextUserId = nextUserId + str + ",";
				}
				wfBean.setNextUserId(nextUserId.substring(0, nextUserId.length() - 1));
			}
			
			WfProcessModule wfProcessModule = processModuleManager.queryDetail(moduleId, siteid);
			
			//业务service实现该接口
			MobileBusinessInterface mobileBusinessInterface = itcMvcService.getBeans(wfProcessModule.getServiceName(), MobileBusinessInterface.class);
			
			mobileBusinessInterface.execute(wfBean, userInfoScope.getSecureUser());
			
			resultMap.put("retcode", 1);
			resultMap.put("msg", "FIN_FINISH");
			
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		
		return resultMap;
	}
	
	
	/**
	 * 提交流程（获取最终审批动作）
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/complete")
	public Map<String, Object> complete(HttpEntity<String> entity) {
		
		// The operator whose candidacy is checked against the process before the submission runs.
		UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
		String operUserId = userInfoScope.getUserId();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			
			WFBean wfBean = new WFBean();
			String formCode = null;
			List<String> itemCodes = new ArrayList<>();
			
			// This parse is inside the try, so a malformed body here becomes ERR_PARAMS instead of
			// propagating.
			JSONObject json = (JSONObject) JSON.parse(entity.getBody());
			
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			String nextTaskKey = json.getString("nextflow");
			String opinion = json.getString("opinion");
			String assignee = json.getString("assignee");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(StringUtils.isEmpty(parentId)) {
					formCode = fm.getFormCode();
				}else{
					itemCodes.add(fm.getFormCode());
				}
			}
			
			Map<String, Object> itemMap  = new HashMap<String, Object>();
			String formData = json.getString(formCode);
			itemMap.put(formCode, formData);
			
			// Reads processInstId straight from the first row of the main form's data.
			String processInstId = JSONArray.parseArray(formData).getJSONObject(0).getString("processInstId");
			// The check runs before child form data is gathered or the business bean is looked up,
			// so a non-candidate changes nothing.
			if(!isCandidate(processInstId, operUserId)) {
				resultMap.put("retcode", -1);
				resultMap.put("msg", "ERR_PARAMS");
				return resultMap;
			}
			
			if(itemCodes != null && itemCodes.size() > 0) {
				
				for (String str : itemCodes) {
					if (json.containsKey(str)) {
						String subFormData = json.getString(str);
						
						if(StringUtils.isNotEmpty(subFormData)) {
							
							itemMap.put(str, subFormData);
						}
					}
				}
			}
			
			wfBean.setItemMap(itemMap);
			wfBean.setSiteid(siteid);
			wfBean.setBusinessType(moduleId);
			wfBean.setAuditMsg(opinion);
			wfBean.setNextTaskDefKey(nextTaskKey);
			
			String nextUserId = "";
			// The assignee may be a JSON array posted from a selection list, joined with commas
			// (["u1","u2"] becomes "u1,u2"), or a single JSON value, which is used through
			// toString.
			Object assignees = JSON.parse(assignee);
			if(assignees instanceof List) {
				List<String> list = (List<String>) assignees;
				for (String str : list) {
					nextUserId = nextUserId + str + ",";
				}
				wfBean.setNextUserId(nextUserId.substring(0, nextUserId.length() - 1));
			}else {
				wfBean.setNextUserId(assignees.toString());
			}
			
			WfProcessModule wfProcessModule = processModuleManager.queryDetail(moduleId, siteid);
			
			//业务service实现该接口
			MobileBusinessInterface mobileBusinessInterface = itcMvcService.getBeans(wfProcessModule.getServiceName(), MobileBusinessInterface.class);

			// A module whose service name resolves to no bean gets retcode -1 and a message saying
			// the business service was not injected, instead of an exception.
			if(mobileBusinessInterface == null) {
				logger.info("=================================业务service没有注入======================================");
				resultMap.put("retcode", -1);
				resultMap.put("msg", "业务service没有注入");
				return resultMap;
			}
			mobileBusinessInterface.execute(wfBean, userInfoScope.getSecureUser());
			resultMap.put("retcode", 1);
			resultMap.put("msg", "FIN_FINISH");
			
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		
		return resultMap;
	}
	
	/**
	 * 发起回退流程（获取已完成的历史流程任务）
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/getPreviousTasks")
	public Map<String, Object> getPrevious(HttpEntity<String> entity) {
		// The operator's id is checked against the active task's candidates before history is
		// offered.
		UserInfoScope infoScope = itcMvcService.getUserInfoScopeDatas();
		String formCode = null;
		
		JSONObject json = (JSONObject) JSON.parse(entity.getBody());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(parentId == null) {
					formCode = fm.getFormCode();
					break;
				}
			}
		
			String formData = json.getString(formCode);
			JSONArray dataArray = JSONArray.parseArray(formData);
			
			List<Map<String,Object>> list = (List) dataArray;
			
			Map<String,Object> currentMap = list.get(0);
			String processInstId = (String) currentMap.get("processInstId");
			
			/*******************判断审批人是否是待办人 start  *******************/
			List<Task> queryTasks = workflowService.getActiveTasks(processInstId);
			
			List<String> candidateUsers = workflowService.getCandidateUsers(queryTasks.get(0).getId());
			if(!candidateUsers.contains(infoScope.getUserId())) {
				resultMap.put("retcode", -1);
				resultMap.put("msg", "ERR_PARAMS");
				return resultMap;
			}
			
			
			// Historic tasks this instance can be sent back to, as given by the workflow service;
			// each becomes one option keyed by its task definition key.
			List<HistoryInfoService.HistoricTask> HistoryTasklist = workflowService.getFakePreviousTasks(processInstId);
			
			List<net.sf.json.JSONObject> items = new ArrayList<net.sf.json.JSONObject>();
			
			for(HistoryInfoService.HistoricTask historicTask : HistoryTasklist){
				net.sf.json.JSONObject aHistoryNodeData = new net.sf.json.JSONObject();
				aHistoryNodeData.put("id", historicTask.getTaskDefinitionKey());
				aHistoryNodeData.put("title", historicTask.getName());
				// No option is preselected, so the client must choose the node to return to.
				aHistoryNodeData.put("checked", false);
				items.add(aHistoryNodeData);
			}
			
			resultMap.put("retcode", 1);
			resultMap.put("title", "选择流程");
			resultMap.put("field", "nextflow");
			resultMap.put("items", items);
			resultMap.put("routeId", "TodoRadioListFlow");
			resultMap.put("url","${TIMSS_BRIDGE}");
			// The chosen historic key is posted as nextflow to getPreviousAssignee.
			resultMap.put("targetURL", TIMS_URL+"workflow/mobileProcess/getPreviousAssignee.do");
			resultMap.put("msg", "RET_FLOW");
			
			return resultMap;
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		return resultMap;
	}
	
	/**
	 * 发起回退流程（获取最终审批动作）
	 * @param entity
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/getPreviousAssignee")
	public Map<String, Object> getPreviousAssignee(HttpEntity<String> entity) {
		
		String formCode = null;
		JSONObject json = (JSONObject) JSON.parse(entity.getBody());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			// Historic task key the client chose from getPreviousTasks' list.
			String historyTaskKey = json.getString("nextflow");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(parentId == null) {
					formCode = fm.getFormCode();
					break;
				}
			}
			
			String formData = json.getString(formCode);
			JSONArray dataArray = JSONArray.parseArray(formData);
			
			List<Map<String,Object>> list = (List) dataArray;
			
			Map<String,Object> currentMap = list.get(0);
			String processInstId = (String) currentMap.get("processInstId");
			
			List<String> processInstIdList = new ArrayList<String>();
			processInstIdList.add(processInstId);
			// Maps each process instance id to the user who handled the given task key. Only this
			// instance is passed, so the one entry is read back by its id.
			Map<String, String> assigneeUser = workflowService.getTaskAuditUser(processInstIdList, historyTaskKey);
			
			String auditId = assigneeUser.get(processInstId);
			
			// The user is looked up by id within the request's site. A missing user makes audit
			// null, and the next line's call then ends as ERR_PARAMS.
			SecureUser audit = iAuthorizationManager.retriveUserById(auditId, siteid);
			// The single option is that past handler, preselected, so the task goes back to the
			// person who handled it.
			Set<net.sf.json.JSONObject> items = new HashSet<net.sf.json.JSONObject>();
			net.sf.json.JSONObject nextNodeData = new net.sf.json.JSONObject();
			nextNodeData.put("title", audit.getName());
			nextNodeData.put("key", audit.getId());
			nextNodeData.put("checked", true);
			items.add(nextNodeData);
			
			resultMap.put("retcode", 1);
			resultMap.put("field", "assignee");
			resultMap.put("title", "请选择审批人");
			resultMap.put("items", items);
			resultMap.put("routeId", "TodoCheckList");
			resultMap.put("url","${TIMSS_BRIDGE}");
			// The client posts the chosen node and assignee to rollback.
			resultMap.put("targetURL", TIMS_URL+"workflow/mobileProcess/rollback.do");
			resultMap.put("msg", "RET_ASSIGNEE");
			return resultMap;
		} catch (Exception e) {
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		return resultMap;
	}
	
	
	/**
	 * 发起回退流程（回退流程）
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/rollback")
	public Map<String, Object> rollback(HttpEntity<String> entity) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		
		// The operator id is used both for the candidate check and, twice, as the acting user in
		// the rollback call.
		UserInfoScope userInfoScope = itcMvcService.getUserInfoScopeDatas();
		String operUserId = userInfoScope.getUserId();
		String formCode = null;
		
		JSONObject json = (JSONObject) JSON.parse(entity.getBody());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		try {
			String moduleId = json.getString("moduleId");
			String siteid = json.getString("siteid");
			String nextTaskKey = json.getString("nextflow");
			String opinion = json.getString("opinion");
			String assignee = json.getString("assignee");
			
			List<Form> forms = formService.selectByModuleAndSiteid(moduleId, siteid);
			
			for (Form fm : forms) {
				String parentId = fm.getParentId();
				if(parentId == null) {
					formCode = fm.getFormCode();
					break;
				}
			}
			
			String formData = json.getString(formCode);
			JSONArray dataArray = JSONArray.parseArray(formData);
			
			List<Map<String,Object>> list = (List) dataArray;
			
			Map<String,Object> currentMap = list.get(0);
			String processInstId = (String) currentMap.get("processInstId");
			
			// Candidacy is rechecked here because this request is separate from getPreviousTasks.
			if(!isCandidate(processInstId, operUserId)) {
				resultMap.put("retcode", -1);
				resultMap.put("msg", "ERR_PARAMS");
				return resultMap;
			}
			
			// The assignee arrives as a JSON array; only the first id is used, so ["u7","u8"]
			// sends the task to u7.
			net.sf.json.JSONArray assigneeArray = net.sf.json.JSONArray.fromObject(assignee);
			String assigneeId = assigneeArray.getString(0);
			
			// nextTaskKey here is the historic task key chosen earlier, the node the process is
			// sent back to.
			workflowService.rollback(processInstId, nextTaskKey, opinion, operUserId, operUserId, assigneeId);
			
			resultMap.put("retcode", 1);
			resultMap.put("msg", "FIN_FINISH");
			return resultMap;
		} catch (Exception e) {
			// Failures inside the try, including an empty assignee array, end as ERR_PARAMS; the
			// exceptions declared on the method are not thrown from this body.
			resultMap.put("retcode", -1);
			resultMap.put("msg", "ERR_PARAMS");
			logger.error(e.getMessage(), e);
		}
		return resultMap;
	}
	
}
