/*
 * Page endpoints for the workflow dialogs. The audit and submit actions first run the task's
 * handler hooks, then return the JSP path and a dialog height sized by how many next steps the
 * task has. Other endpoints return fixed view names.
 */
package com.valvotor.workflow.web;

import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.task.TaskHandler;
import com.valvotor.workflow.task.TaskHandlerFactory;
import com.valvotor.workflow.utils.Utils;
import com.valvotor.workflow.utils.WorkFlowConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/workflow/page")
public class PageController {
	private  static final Logger log = Logger.getLogger(PageController.class);

	@Autowired
	WorkflowService workflowService;
	@Autowired
	HistoryService historyService;
	@Autowired
	public TaskHandlerFactory taskHandlerFactory;

	/**
	 * 打开审核页面：子流程使用子流程审批页面，否则按 dialogtype 选择审批或确认页面
	 */
	@RequestMapping(value = "/auditJsp")
	public Map<String, Object> showAuditJsp(@RequestParam(value = "taskId") String taskId)throws Exception {
		//在打开审核页面时调用逻辑
		TaskHandler taskHandler = this.taskHandlerFactory.getHandlerByTaskId(taskId);
		// The handler is resolved from the task id, and both hooks run before any page is chosen.
		// A hook that throws aborts the request.
		taskHandler.beforeShowAudit(taskId);
		taskHandler.onShowAudit(taskId);
		HashMap<String,Object> json = new HashMap<String,Object>();
		log.info("taskId is "+taskId);
		// The task is fetched again further down to read its definition key.
		String processInstId =this.workflowService.getTaskByTaskId(taskId).getProcessInstanceId();
		// 子流程的判断
		HistoricProcessInstance historicProcessInstance = this.historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstId).list().get(0);
		String superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
		// A non-empty super process id means the task belongs to a subprocess. The subprocess page
		// is then used, and no dialogtype key is written.
		if (superProcessInstanceId != null && !"".equals(superProcessInstanceId)) {
			json.put("path", "page/workflow/core/showAuditForSub.jsp");
			json.put("dialogtitle", "审批");
		} else {
			// A missing dialogtype, or any value other than "1" or "2", falls back to the audit
			// page with dialogtype "1".
			Map<String, String> element = this.workflowService.getElementInfo(taskId);
			String dialogType = element.get(WorkFlowConstants.DIALOG_TYPE);
            if (WorkFlowConstants.AUDIT_DIALOG.equals(dialogType)) {
                json.put("path", "page/workflow/core/showAudit.jsp");
                json.put(WorkFlowConstants.DIALOG_TYPE, WorkFlowConstants.AUDIT_DIALOG);
                json.put("dialogtitle", "审批");
            } else if (WorkFlowConstants.CONFIRM_DIALOG.equals(dialogType)) {
                log.info("choose the comfirmdialog");
                json.put("path", "page/workflow/core/confirm.jsp");
                json.put(WorkFlowConstants.DIALOG_TYPE, WorkFlowConstants.CONFIRM_DIALOG);
                json.put("dialogtitle", "确认");
            } else {
                json.put("path", "page/workflow/core/showAudit.jsp");
                json.put(WorkFlowConstants.DIALOG_TYPE, WorkFlowConstants.AUDIT_DIALOG);
                json.put("dialogtitle", "审批");
            }
		}
		Task task = this.workflowService.getTaskByTaskId(taskId);
		List<String> nextTaskList = this.workflowService.getNextTaskDefKeys(processInstId, task.getTaskDefinitionKey());
		// 对话框高度随后续环节数增加，最高 500
		json.put("height", 230+70*(nextTaskList.size())>500?500:230+70*(nextTaskList.size()));
		log.info(" showAuditJsp is finished");
		return json;
	}

	/**
	 * Returns fixed view names with no model data, as the next three endpoints also do.
	 */
	@RequestMapping(value = "/diagramJsp")
	public String showDiagram() {
		return "diagram.jsp";
	}

	@RequestMapping(value = "/myTaskJsp")
	public String myTask() {
		return "myTask.jsp";
	}

	@RequestMapping(value = "/auditInfoJsp")
	public String showAuditInfo() {
		return "auditInfo.jsp";
	}

	@RequestMapping(value = "/auditDemoDetailJSP")
	public String auditDemoDetailJSP() {
		return "auditDemoDetail.jsp";
	}
	@RequestMapping(value = "/submitApplyJsp")
	public ModelAndView submitApplyJsp(
			@RequestParam(value = "taskId") String taskId) throws Exception {
		log.info("taskId is "+taskId);
		//在打开审核页面时调用逻辑
		TaskHandler taskHandler = this.taskHandlerFactory.getHandlerByTaskId(taskId);
		// Only onShowAudit runs here, unlike showAuditJsp, which also calls beforeShowAudit.
		taskHandler.onShowAudit(taskId);

		HashMap<String,Object> json = new HashMap<String,Object>();
		String processInstId =this.workflowService.getTaskByTaskId(taskId).getProcessInstanceId();
		Task task = this.workflowService.getTaskByTaskId(taskId);
		List<String> nextTaskList = this.workflowService.getNextTaskDefKeys(processInstId, task.getTaskDefinitionKey());
		int height = 0;
		// Zero or one next step gives 260. After that, each step past the first adds 70, capped at
		// 500. For example, two steps give 330, and five would give 540, which becomes 500.
		if(nextTaskList.size()<2){
			height = 260;
		}else {
			height = 260+70*(nextTaskList.size()-1)>500?500:260+70*(nextTaskList.size()-1);
		}
		json.put("height", height);

		json.put("path", "page/workflow/core/submitApply.jsp");
		log.info( " submitApplyJsp is finished");
		// The view is built through Global's static ItcMvcService, not an injected one.
		return Utils.jsonOf(json);
	}
}
