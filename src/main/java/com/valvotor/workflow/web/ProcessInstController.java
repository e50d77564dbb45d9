/*
 * Exposes HTTP endpoints that read and drive Activiti process instances and answer with JSON built
 * from plain maps. Most handlers hand their request parameters to WorkflowService or
 * HistoryInfoService, then wrap the result through Utils.jsonOf or Utils.jsonOfAjax. Read
 * endpoints combine runtime, repository and history queries into one response. The task-details
 * and auto-complete paths both resolve the next task keys through a ProcessDefInfo, then look up
 * candidate users for each key. The controller keeps no request state in fields; between requests
 * it shares only the injected engine and services.
 */
package com.valvotor.workflow.web;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.manager.sec.ISecurityMaintenanceManager;
import com.valvotor.itc.util.json.JsonHelper;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.mvc.view.ModelAndViewAjax;
import com.valvotor.workflow.bean.Todo;
import com.valvotor.workflow.bean.UserExtParam;
import com.valvotor.workflow.bean.WorkFlowExtParam;
import com.valvotor.workflow.process.ProcessDefInfo;
import com.valvotor.workflow.service.HistoryInfoService;
import com.valvotor.workflow.service.ProcessInstService;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.task.TaskHandler;
import com.valvotor.workflow.task.TaskHandlerFactory;
import com.valvotor.workflow.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/workflow/process_inst")
public class ProcessInstController {
	private static final Logger log = Logger.getLogger(ProcessInstController.class);
	/**
	 * Injected engine and services shared by all handlers; apart from the logger, these are the
	 * only fields, so no request data lives on the controller.
	 */
	@Autowired ProcessEngine processEngine;
	@Autowired ProcessInstService processInstService;
	@Autowired WorkflowService workflowService;
	@Autowired ItcMvcService itcMvcService;
	@Autowired HistoryService historyService;
	@Autowired HistoryInfoService historyInfoService;
	@Autowired ISecurityMaintenanceManager iSecurityMaintenanceManager;
	@Autowired public TaskHandlerFactory taskHandlerFactory;
	
	/**
	 * Read-only view over a SecureUser that exposes seven of its properties; it keeps the
	 * reference rather than copying, so changes made to the SecureUser afterwards show through the
	 * getters.
	 */
	public static class User {
		private SecureUser u;
		public User(SecureUser user) {
			this.u = user;
		}
		public String getId() {
			return u.getId();
		}
		public String getName() {
			return u.getName();
		}
		public String getTitle() {
			return u.getTitle();
		}
		public String getEmail() {
			return u.getEmail();
		}
		public String getJob() {
			return u.getJob();
		}
		public String getMobile() {
			return u.getMobile();
		}
		/**
		 * siteId is taken from the user's current site, not from a separate site field.
		 */
		public String getSiteId() {
			return u.getCurrentSite();
		}
	}
	@RequestMapping("getTodos")
	public ModelAndView getTodos(@RequestParam("userId") String userId,
			@RequestParam("rows") int pageSize, 
			@RequestParam("page") int pageNumber) throws Exception {
		log.info("getTodos =========================");
		log.info(Utils.joinWith("//", userId, ""+pageSize, ""+pageNumber));
		List<Todo> allTodos = workflowService.getTodos(userId);
		ArrayList<Map<String, Object>> todos = new ArrayList<Map<String, Object>>();
		int total = allTodos.size();
		// Pages are 1-based and end is inclusive; for example page 2 with rows 10 gives begin 10
		// and end 19.
		int begin = (pageNumber - 1) * pageSize;
		int end = begin + pageSize - 1;	// upper range
		log.info(Utils.joinWith("//", ""+begin, ""+end, ""+total));
		// A page number of 0 or below makes begin negative, and a page past the data makes begin
		// reach total; both return empty rows with the real total.
		if (begin >= 0&&begin<total) {
			if (end>=total){
				end = total - 1;		// clamp to the last todo
			}
			log.info(Utils.joinWith("//", ""+begin,""+end));
			// subList takes an exclusive upper bound, hence end+1.
			for (Todo t:allTodos.subList(begin, end+1)){
				Map<String,Object> task = new HashMap<String,Object>();
				task.put("taskDefKey", t.getTask().getTaskDefinitionKey());
				task.put("taskId", t.getTask().getId());
				task.put("taskName", t.getTask().getName());
				task.put("owner", t.getOwner());
				task.put("processInstId", t.getTask().getProcessInstanceId());
				todos.add(task);
				log.info(Utils.joinWith("//", "addTask",""+task));
			}
		}

		return Utils.jsonOf(Utils.newMap("rows", todos, "total", allTodos.size()));
	}

	/**
	 * Builds the history list for task details from getFakePreviousTasks, resolving assignee and
	 * owner display names through the security manager; rollback is always false here.
	 */
	public List<Map<String,Object>> getHistoricTasks(String processInstId, ProcessDefInfo pdi) throws Exception {
		ArrayList<Map<String, Object>> historicTasks = new ArrayList<Map<String, Object>>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		log.info("##############start getFakePreviousTasks "+df.format(new Date()));
		List<HistoryInfoService.HistoricTask> hiTasks = workflowService.getFakePreviousTasks(processInstId);
		for (HistoryInfoService.HistoricTask hiTask:hiTasks){
			String assignee = hiTask.getAssignee();
			log.info("assignee is "+assignee);
			// History entries without an assignee are dropped before any user lookup.
			if (assignee == null) continue;
			SecureUser assigneeInfo = iSecurityMaintenanceManager.retrieveUserById(assignee);
			String owner = hiTask.getOwner();
			SecureUser ownerInfo = iSecurityMaintenanceManager.retrieveUserById(owner);
			// The definition element is looked up by task key in the given ProcessDefInfo; any
			// UserTask with loop characteristics, meaning multi-instance, is skipped, while other
			// element types are kept.
			FlowElement flowElement = pdi.getElement(hiTask.getTaskDefinitionKey());
			// multi-instance tasks are left out of the history
			if(flowElement instanceof UserTask){
				UserTask curUserTask = (UserTask)flowElement;
				if(curUserTask.getLoopCharacteristics()!=null){
					continue;
				}
			}
			Map<String, Object> item = Utils.newMap(
					"defKey", hiTask.getTaskDefinitionKey(),
					"name", hiTask.getName(),
					"assignee", assignee,
					"assigneeName", assigneeInfo.getName(),
					"owner", owner,
					"ownerName", ownerInfo.getName(),
					"id", hiTask.getId(),
					"start", hiTask.getStartTime(),
					"end", hiTask.getEndTime(),
					"durationInMS", hiTask.getDurationInMillis(),
					"rollback", false	// default value
					);
			historicTasks.add(item);			
		}
		log.info("##############end getHistoricTasks "+df.format(new Date()));
		return historicTasks;
	}

	/**
	 * Same map shape as getHistoricTasks but sourced from getPreviousTasks, with names resolved
	 * through ItcMvcService; here there is no assignee-null or multi-instance filtering.
	 */
	public List<Map<String,Object>> getPreviousTasks(String processInstId) throws Exception {
		
		ArrayList<Map<String, Object>> historicTasks = new ArrayList<Map<String, Object>>();
		List<HistoryInfoService.HistoricTask> hiTasks = workflowService.getPreviousTasks(processInstId);
		for (HistoryInfoService.HistoricTask hiTask:hiTasks){
			String assignee = hiTask.getAssignee();
			log.info("assignee is "+assignee);
			UserInfo assigneeInfo = itcMvcService.getUserInfoById(assignee);
			String owner = hiTask.getOwner();
			UserInfo ownerInfo = itcMvcService.getUserInfoById(owner);
			Map<String, Object> item = Utils.newMap(
					"defKey", hiTask.getTaskDefinitionKey(),
					"name", hiTask.getName(),
					"assignee", assignee,
					"assigneeName", assigneeInfo.getUserName(),
					"owner", owner,
					"ownerName", ownerInfo.getUserName(),
					"id", hiTask.getId(),
					"start", hiTask.getStartTime(),
					"end", hiTask.getEndTime(),
					"durationInMS", hiTask.getDurationInMillis(),
					"rollback", false	// default value
					);
			historicTasks.add(item);			
		}
	
		return historicTasks;
	}
	/**
	 * Returns id, definition id, business key, starter and start/end times of a process instance
	 * from history.
	 */
	@RequestMapping("getProcessBasicInfo")
	public ModelAndView processBasicInfo(@RequestParam("processInstId") String processInstId) throws Exception {
		HistoricProcessInstance hpi = workflowService.getHistoricProcessInstanceBypInstanceId(processInstId);
		workflowService.getProcessByProcessInstId(processInstId);
		
		// The starter comes from the "__starter__" historic variable when one was recorded;
		// otherwise it falls back to the engine's start user id.
		List<HistoricVariableInstance> starter = historyService.createHistoricVariableInstanceQuery().processInstanceId(processInstId).variableName("__starter__").list();
		return Utils.jsonOf(Utils.newMap("id", hpi.getId(), "processDefinitionId", hpi.getProcessDefinitionId(), "businessKey", hpi.getBusinessKey(),
				"starter", starter.isEmpty() ? hpi.getStartUserId() : starter.get(0).getValue(), "startTime", hpi.getStartTime(), "endTime", hpi.getEndTime()));
		
	}
	/**
	 * Delegates to the TaskHandler chosen for this task and always answers result "1" unless the
	 * handler throws.
	 */
	@RequestMapping("onShowAudit")
	public ModelAndView onShowAudit(@RequestParam("taskId") String taskId) throws Exception {
		HashMap<String,Object> json = new HashMap<String,Object>();
		TaskHandler handler = taskHandlerFactory.getHandlerByTaskId(taskId);
		handler.onShowAudit(taskId);
		json.put("result", "1");
		return Utils.jsonOf(json);
	}

	/**
	 * Builds everything a task form needs: candidate next tasks with their users, the
	 * parent-process flag, the multi-instance flag, element info for the current task and the
	 * filtered history.
	 */
	@RequestMapping("getTaskDetails")
	public ModelAndView details(@RequestParam("taskId") String taskId) throws Exception {
		HashMap<String,Object> json = new HashMap<String,Object>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		Task curTask = workflowService.getTaskByTaskId(taskId);
		log.info(df.format(new Date()));
		// The definition key, not the id, is what getElementInfo expects, both for next tasks and
		// for the current task further down.
		String processDefKey = workflowService.getProcessDefinitionByDefId(curTask.getProcessDefinitionId()).getKey();	//define key
		List<Map<String,Object>> nextTasks = new ArrayList<Map<String, Object>>();
		// One ProcessDefInfo is built here and reused for next-task lookup, the current-task
		// search and getHistoricTasks.
		ProcessDefInfo pdi = new ProcessDefInfo(processEngine, curTask.getProcessDefinitionId());
		// Null next keys are skipped; each remaining key becomes one entry with its element id,
		// name, users and element info.
		for (String nextTaskDefKey : workflowService.getNextTaskDefKeys(curTask.getProcessInstanceId(), curTask.getTaskDefinitionKey())){
			if (nextTaskDefKey==null) continue;
			Map<String,Object> nextTask = new HashMap<String,Object>();
			FlowElement el = pdi.getElement(nextTaskDefKey);
			List<User> userList = new ArrayList<User>();
			// Candidate users are selected for the next element in the context of this instance
			// and current task.
			List<SecureUser> secureUsers = workflowService.selectUsersByTaskKey(curTask.getProcessInstanceId(), el.getId(),curTask.getId());
			if (secureUsers!=null&&secureUsers.size()!=0){
				for (SecureUser user:secureUsers){
					log.info(user.getId()+"--"+user.getName());
					String job = user.getJob();
					// Display name becomes name plus "/" plus job when the job is non-empty, so
					// name "A" with job "B" shows as "A/B"; the SecureUser object itself is
					// changed.
					user.setName(job!=null&&!"".equals(job)?user.getName()+"/"+user.getJob():user.getName());
					userList.add(new User(user));
				}
			}else {
				log.info("no users can be found by the elementifo.");
			}
			Map<String, String> elementInfo = workflowService.getElementInfo(processDefKey, nextTaskDefKey);
			nextTask.put("key", el.getId());
			nextTask.put("name", el.getName());
			nextTask.put("users", userList);
			nextTask.put("elementInfo", elementInfo);
			// add element attributions
			nextTasks.add(nextTask);
		}
		// check whether the process has a parent process
		HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery().processInstanceId(curTask.getProcessInstanceId()).list().get(0);
		String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
		if (superProcessInstanceId!=null&&!"".equals(superProcessInstanceId)){
			json.put("hasParentProcess", "1");
		} else {
			json.put("hasParentProcess", "0");
		}
		// set current task multi-instance attributions
		List<FlowElement> taskList = pdi.getTasks();
		String curTaskKey = curTask.getTaskDefinitionKey(); 
		FlowElement curTaskElement = null;
		for (int i = 0; i < taskList.size(); i++) {
			if (taskList.get(i).getId().equals(curTaskKey)) {
				curTaskElement = taskList.get(i);
				break;
			}
		}
		// mutiInstance is set only when the element is a UserTask; if no element matched or it is
		// another type, the key is left out of the response.
		if(curTaskElement instanceof UserTask){
			UserTask curUserTask = (UserTask)curTaskElement;
			if(curUserTask.getLoopCharacteristics()==null){
				json.put("mutiInstance", false);
			}else{
				json.put("mutiInstance", true);
			}
		}
		List<Map<String,Object>> historicTasks = getHistoricTasks(curTask.getProcessInstanceId(), pdi);
		Map<String, String> elementInfo = workflowService.getElementInfo(processDefKey, curTaskKey);	//current task
		json.put("elementInfo", elementInfo);
		json.put("processInstId", curTask.getProcessInstanceId());
		json.put("taskId", curTask.getId());
		json.put("taskKey", curTask.getTaskDefinitionKey());
		json.put("taskName", curTask.getName());
		json.put("nextTasks", nextTasks);
		json.put("historicTasks", historicTasks);
		
		return Utils.jsonOf(json);
	}
		
	/**
	 * Returns a summary of the instance's tasks plus its comment items; the summary is present
	 * only when the instance has task history.
	 */
	@RequestMapping("getHistory")
	public ModelAndView getHistory(@RequestParam("processInstId") String processInstId) throws Exception{
		log.info("processInstId is "+processInstId);
		Map<String, Object> result = new HashMap<String, Object>();
		List<HistoricTaskInstance> ht = historyService.createHistoricTaskInstanceQuery()
				.processInstanceId(processInstId).orderByHistoricTaskInstanceStartTime().asc().list();
		if(ht!=null && !ht.isEmpty())
    	{
			// Collects the names of unfinished tasks, each followed by a comma; tasks A (ended), B
			// and C (open) give "B,C,", trimmed below to "B,C".
			String taskName = "";
    		for(int i=0; i<ht.size(); i++)
        	{
        		log.info(ht.get(i).getName()+" "+ht.get(i).getStartTime()+" "+ht.get(i).getEndTime());
            	if(ht.get(i).getEndTime()==null)
    		    {
            		taskName = taskName+ht.get(i).getName()+",";
            	} 
     		}
    		  
     		
        	// Dates in the summary are day precision only.
        	Format format = new SimpleDateFormat("yyyy-MM-dd"); 
        	
        	// Tasks are ordered by start time ascending, so firstTask is the earliest started and
        	// lastTask the latest started.
        	HistoricTaskInstance firstTask=ht.get(0);
        	HistoricTaskInstance lastTask=ht.get(ht.size()-1);
        	Map<String, Object>processBasicInfo = new HashMap<String, Object>();
        	processBasicInfo.put("createtime", format.format(firstTask.getStartTime()));
        	
        	// While tasks are still open, updatetime is the latest task's start and taskuser lists
        	// the candidates of the active tasks.
        	if(!"".equals(taskName))
            {
        		processBasicInfo.put("taskname", taskName.substring(0, taskName.length()-1));
        		processBasicInfo.put("taskuser", getTasksCandidate(processInstId));
        		processBasicInfo.put("updatetime", format.format(lastTask.getStartTime()));
        	}
        	else
        	{
        		// With every task finished, updatetime is the end time of the latest-started task.
        		processBasicInfo.put("taskname", null);
        		processBasicInfo.put("updatetime", format.format(lastTask.getEndTime()));
        		
        	}
        	log.info(processBasicInfo.get("createtime")+" "+processBasicInfo.get("activityname")+" "+processBasicInfo.get("updatetime"));
        	result.put("processBasicInfo", processBasicInfo);
    	}
		
		// Comment items are returned even when the instance has no task history.
		result.put("items", historyInfoService.getHistoryComment(processInstId));
		return Utils.jsonOf(result);		
	}
	

	/**
	 * Expects variables as a JSON array of objects with "name" and "value", e.g.
	 * [{"name":"x","value":1}] sets x to 1; each variable is set in its own service call.
	 */
	@RequestMapping("setVariables")
	public ModelAndView setVariables(@RequestParam("processInstId") String processInstId, 
			@RequestParam("variables") String variables) throws Exception {
		ObjectMapper om = new ObjectMapper();
		List<Map<String, Object>> list = om.readValue(variables, List.class); 
		for (Map<String, Object> v:list){
			// The name is turned into text by concatenation, so a missing name becomes the string
			// "null".
			workflowService.setVariable(processInstId, ""+v.get("name"), v.get("value"));
		}
		return Utils.jsonOf(Utils.newMap("result", "ok"));
	}
	
	/**
	 * Describes a running instance: definition key and name, runtime variables, active tasks and
	 * finished tasks ordered by start time.
	 */
	@RequestMapping("get")
	public ModelAndView getProcessInfo(@RequestParam("id") String processInstId) throws Exception{
		Map<String, Object> res = new HashMap<String, Object>();
		ProcessInstance pro = workflowService.getProcessByProcessInstId(processInstId);
		ProcessDefinition proDef = workflowService.getProcessDefinitionByDefId(pro.getProcessDefinitionId());
		res.put("id", pro.getProcessInstanceId());
		res.put("defKey", proDef.getKey());
		res.put("name", proDef.getName());
		res.put("vars", processEngine.getRuntimeService().getVariables(pro.getProcessInstanceId()));
		List<Task> tasks = workflowService.getActiveTasks(pro.getProcessInstanceId());
		List<Map<String, Object>> taskList = new ArrayList<Map<String, Object>>();
		for (Task t:tasks){
			taskList.add(Utils.newMap("id", t.getId(), "name", t.getName(), "defKey", t.getTaskDefinitionKey()));
		}
		res.put("tasks", taskList);
		List<Map<String, Object>> historicTasks = new ArrayList<Map<String, Object>>();
		for (HistoricTaskInstance hiTask : processEngine.getHistoryService()
				.createHistoricTaskInstanceQuery()
				.processInstanceId(processInstId)
				.finished()
				.orderByHistoricTaskInstanceStartTime()
				.asc()
				.list()){
			Map<String, Object> item = Utils.newMap(
					"defKey", hiTask.getTaskDefinitionKey(),
					"name", hiTask.getName(),
					"assignee", hiTask.getAssignee(),
					"owner", hiTask.getOwner(),
					"id", hiTask.getId(),
					"start", hiTask.getStartTime(),
					"end", hiTask.getEndTime()
					);
			// A finished task is flagged as rolled back only when the runtime variable
			// "__dorollback_<taskId>__" holds the String "true"; a Boolean true does not match.
			if ("true".equals(processEngine.getRuntimeService().getVariable(processInstId, "__dorollback_"+hiTask.getId()+"__"))){
				item.put("rollback", true);
			} else {
				item.put("rollback", false);
			}
			historicTasks.add(item);
		}
		res.put("historicTasks", historicTasks);
		return Utils.jsonOf(res);
	}
	
	/**
	 * Lists every running instance with definition name and key and the start time from history,
	 * issuing one repository and one history query per instance.
	 */
	@RequestMapping("list")
	public ModelAndView list() throws Exception {
		ArrayList<Map<String, Object>> xs = new ArrayList<Map<String, Object>>();
		for (ProcessInstance p:processEngine.getRuntimeService()
				.createProcessInstanceQuery()
				.list()) {
			Map<String, Object> m = Utils.toMap(p, "id", "activityId", "processVariables", "processDefinitionId");
			ProcessDefinition pd = processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionId(p.getProcessDefinitionId()).singleResult();
			Map<String, Object> m2 = Utils.toMap(pd, "name", "key");
			m.putAll(m2);
			HistoricProcessInstance hpi = processEngine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(p.getProcessInstanceId()).singleResult();
			m.put("startTime", hpi.getStartTime());
			xs.add(m);
		}
		return Utils.jsonOf(xs);
	}
	
	/**
	 * Streams the diagram, highlighted with history and active activities, into the response body;
	 * try-with-resources closes the diagram stream once copied.
	 */
	@RequestMapping("diagram")
	public void getDiagram(@RequestParam("id") String processInstId, HttpServletResponse response) throws IOException {
		try (InputStream diagram = workflowService.getDiagramByProcessInstId(processInstId
				, ProcessInstService.HighlightStyle.HistoryAndActivities)) {
			IOUtils.copy(diagram, response.getOutputStream());
		}
	}
	/**
	 * Completes a task with chosen next-step users; before completing, it stores per-user site
	 * data from the request scope for the service call.
	 */
	@RequestMapping("complete")
	public ModelAndViewAjax complete(@RequestParam("taskId") String taskId,
			@RequestParam("assignee") String assignee,
			@RequestParam("owner") String owner,
			@RequestParam("userIds") String userIds,
			@RequestParam("message") String message,
			@RequestParam("checkAssignee") boolean checkAssignee) throws Exception {
		log.info("start complete.");
		ObjectMapper mapper = new ObjectMapper();
		// userIds is a JSON object from next task key to an array whose first element is a
		// comma-separated id string; Jackson reads arrays as ArrayList.
		Map<String, String> map = mapper.readValue(userIds, Map.class);
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		log.info(itcMvcService.getUserInfoScopeDatas().getParam("businessData"));
	
		Set set = map.entrySet();
		@SuppressWarnings("unchecked")
		Iterator<Map.Entry<String, ArrayList<String>>> i = set.iterator();
		while(i.hasNext()){
			Map.Entry<String, ArrayList<String>> entry = i.next();
			ArrayList<String> lists=entry.getValue();
			
			// Only the first array element is used: {"t2":["u1,u2"]} becomes t2 mapped to [u1,
			// u2].
			result.put(entry.getKey(), Arrays.asList(lists.get(0).split(",")));
		}
		WorkFlowExtParam extParam = null;
		try{
			String nextInfo = itcMvcService.getUserInfoScopeDatas().getParam("nextInfo");
			String currentSiteId=itcMvcService.getUserInfoScopeDatas().getSiteId();
			// extParam stays null when no nextInfo parameter is present.
			if(nextInfo!=null){
				List<Map> list = JsonHelper.toList(nextInfo, Map.class);
				extParam = new WorkFlowExtParam();
				for(Map nextInfoMap:list){
					String userId = (String)nextInfoMap.get("id");
					// 多机构数据处理逻辑
					String siteId = nextInfoMap.get("siteid") == null ? currentSiteId : (String)nextInfoMap.get("siteid");
					extParam.addUserDataMap(userId, new UserExtParam(userId,siteId));
				}
				// Stored as a local attribute before complete runs, and also passed to complete
				// directly.
				itcMvcService.setLocalAttribute("workflowExtParam", extParam);
			}
		}
		catch(Exception e){
			// Any failure while reading nextInfo is logged and swallowed; completion still goes
			// ahead with extParam as it stood at that point.
			log.error("获取用户扩展信息异常",e);
		}
		workflowService.complete(taskId, assignee, owner,result, message, checkAssignee,extParam);
		return Utils.jsonOfAjax(Utils.newMap("result", "ok"));
	}
	
	/**
	 * Completes a task without user choice: the caller becomes both assignee and owner, and every
	 * candidate user of each next task is selected.
	 */
	@RequestMapping("autoComplete")
	public ModelAndView complete(@RequestParam("taskId") String taskId,
			@RequestParam("message") String message) throws Exception {
		log.info("autocomplete task start.");
		UserInfoScope userInfoScope=itcMvcService.getUserInfoScopeDatas();
		String userId = userInfoScope.getUserId();
		Task task = workflowService.getTaskByTaskId(taskId);
		HashMap<String, List<String>> userIds = new HashMap<String, List<String>>();
		ProcessDefInfo pdi = new ProcessDefInfo(processEngine, task.getProcessDefinitionId());
		for (String nextTaskDefKey : workflowService.getNextTaskDefKeys(task.getProcessInstanceId(), task.getTaskDefinitionKey())){
			if (nextTaskDefKey==null) continue;
			FlowElement el = pdi.getElement(nextTaskDefKey);
			List<String> userList = new ArrayList<String>();
			List<SecureUser> secureUsers = workflowService.selectUsersByTaskKey(task.getProcessInstanceId(), el.getId(), task.getId());
			log.info("nextTaskDefKey is "+nextTaskDefKey);
			if (secureUsers!=null&&secureUsers.size()!=0){
				for (SecureUser user:secureUsers){
					userList.add(user.getId());
					log.info("userId is "+user.getId());
				}
			} else {
				log.info("no users can be found by the elementifo.");
			}
			// A next task with no candidate users is still sent with an empty list.
			userIds.put(nextTaskDefKey, userList);
		}
		// Uses the overload without extension parameters and with checkAssignee false.
		workflowService.complete(taskId, userId, userId, userIds, message, false);
		return Utils.jsonOf(Utils.newMap("result", "ok"));
	}
	
	
	
	/**
	 * Withdraws the whole instance through the service and answers "ok".
	 */
	@RequestMapping("withdraw")
	public ModelAndView withdraw(@RequestParam("processInstId") String processInstId) throws Exception {
		workflowService.withdraw(processInstId);
		return Utils.jsonOf(Utils.newMap("result", "ok"));
	}
	
	/**
	 * Sends the instance back to destTaskKey, recording message, assignee, owner and user in the
	 * service call.
	 */
	@RequestMapping("rollback")
	public ModelAndView rollback(@RequestParam("processInstId") String processInstId, 
			@RequestParam("destTaskKey") String destTaskKey,
			@RequestParam("message") String message,
			@RequestParam("assignee") String assignee,
			@RequestParam("owner") String owner,
			@RequestParam("userId") String userId) throws Exception {
		workflowService.rollback(processInstId, destTaskKey, message, assignee, owner, userId);
		return Utils.jsonOf(Utils.newMap("result", "ok"));		
	}
	
	/**
	 * Deletes the instance with the given reason and answers "ok".
	 */
	@RequestMapping("delete")
	public ModelAndView delete(@RequestParam("processInstId") String processInstId, 
			@RequestParam("reason") String reason) throws Exception {
		workflowService.delete(processInstId, reason);
		return Utils.jsonOf(Utils.newMap("result", "ok"));	
	}
	
	/**
	 * Expects at least one active task and returns only the id of the first one in the list.
	 */
	@RequestMapping("getTaskIdByInstId")
	public ModelAndView getTaskIdByInstId(@RequestParam("processInstId") String processInstId) throws Exception {
		HashMap<String,Object> json = new HashMap<String,Object>();
		List<Task> activities = workflowService.getActiveTasks(processInstId);
		Task task = activities.get(0);
		json.put("taskId", task.getId());
		json.put("result", "ok");
		return Utils.jsonOf(json);
	}
	
	/**
	 * Uses the same super-process check as getTaskDetails, but starting from a task id.
	 */
	@RequestMapping("isSubProcess")
	public ModelAndView isSubProcess(@RequestParam("taskId") String taskId) throws Exception {
		log.info("taskId is "+taskId);
		HashMap<String,Object> json = new HashMap<String,Object>();		
		String processInstId = workflowService.getTaskByTaskId(taskId).getProcessInstanceId();
		HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstId).list().get(0);
		String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
		if (superProcessInstanceId!=null&&!"".equals(superProcessInstanceId)){
			json.put("isSubProcess", "1");
		} else {
			json.put("isSubProcess", "0");
		}
		return Utils.jsonOf(json);
	}
	
	@RequestMapping("addComment")
	public ModelAndViewAjax addComment(
		String taskId,
		String processInstId,
		String message,
		String assignee,
		String defaultTaskName) throws Exception{
		HashMap<String,Object> json = new HashMap<String,Object>();		
		log.info("addComment.");
		workflowService.addComment(taskId, processInstId, message,assignee,defaultTaskName);
		json.put("result", 1);     	
		return Utils.jsonOfAjax(json);
	} 
	
	/**
	 * Returns the same comment items that getHistory puts under "items".
	 */
	@RequestMapping("getCommentList")
	public ModelAndViewAjax getCommentList(String processInstId) throws Exception{
		HashMap<String,Object> result = new HashMap<String,Object>();	
		log.info("getCommentList.");
		result.put("items", historyInfoService.getHistoryComment(processInstId));
		return Utils.jsonOfAjax(result);
	}
	
	/**
	 * Joins the display names of candidate users across all active tasks with commas; duplicates
	 * are kept and the result is empty when there are none.
	 */
	private String getTasksCandidate(String processInstId)
	{
		String result="";
		List<Task> tasks = workflowService.getActiveTasks(processInstId);
    	for(Task task:tasks)
    	{
    		List<String> userIds= workflowService.getCandidateUsers(task.getId());
    		for(String userId:userIds)
    		{
    			result=result+itcMvcService.getUserInfoById(userId).getUserName()+",";
    		}
    	}
    	if(!result.equals(""))
    	{
    		// Drops the trailing comma, so candidates u1 and u2 give "Name1,Name2".
    		result=result.substring(0,result.length()-1);
    	}
		return result;
	}
}
