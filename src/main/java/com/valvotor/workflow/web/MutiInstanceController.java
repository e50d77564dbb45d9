/*
 * HTTP endpoints that record an approve or reject decision on one task. Each copies the request
 * parameters into a TaskParam and passes it, together with user scope data from ItcMvcService, to
 * the matching MutiInstanceService method. Both then return a fixed success JSON view.
 */
package com.valvotor.workflow.web;

import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.mvc.util.ViewUtil;
import com.valvotor.mvc.view.ModelAndViewAjax;
import com.valvotor.workflow.bean.TaskParam;
import com.valvotor.workflow.service.mutiInstance.MutiInstanceService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/workflow/muti_instance")
public class MutiInstanceController {
    @Autowired
    MutiInstanceService mutiInstanceService;
    @Autowired
    ItcMvcService itcMvcService;
    /**
     * Every parameter except userIds is required, and checkAssignee must parse as a boolean, or
     * Spring rejects the request before this method runs.
     */
    @RequestMapping(value = "agree")
    public ModelAndViewAjax agree(
            @RequestParam(value = "taskId") String taskId,
            @RequestParam(value = "assignee") String assignee,
            @RequestParam(value = "owner") String owner,
            @RequestParam(value = "userIds", required = false) String userIds,
            @RequestParam(value = "message") String message,
            @RequestParam(value = "checkAssignee") boolean checkAssignee,
            @RequestParam(value = "processInstId") String processInstId,
            @RequestParam(value = "businessData") String businessData){
        TaskParam taskParam = new TaskParam();
        taskParam.setAssignee(assignee);
        taskParam.setCheckAssignee(checkAssignee);
        taskParam.setMessage(message);
        taskParam.setTaskId(taskId);
        taskParam.setOwner(owner);
        taskParam.setUserIds(userIds);
        taskParam.setProcessInstId(processInstId);
        taskParam.setBusinessData(businessData);
        // The service call runs before the response is built, so if it throws, the success view is
        // never returned.
        mutiInstanceService.agree(taskParam,this.itcMvcService.getUserInfoScopeDatas());
        Map<String, Object> maps = new HashMap<String, Object>();
        // The same flag and message are returned whatever the service did, as long as it returned
        // normally.
        maps.put("flag", "success");
        maps.put("msg", "提交成功");
        return ViewUtil.Json(maps);
    }
    /**
     * Takes the same parameters and builds the same TaskParam as agree. The only difference is
     * that it calls mutiInstanceService.disagree.
     */
    @RequestMapping(value = "disagree")
    public ModelAndViewAjax disagree(
            @RequestParam(value = "taskId") String taskId,
            @RequestParam(value = "assignee") String assignee,
            @RequestParam(value = "owner") String owner,
            @RequestParam(value = "userIds", required = false) String userIds,
            @RequestParam(value = "message") String message,
            @RequestParam(value = "checkAssignee") boolean checkAssignee,
            @RequestParam(value = "processInstId") String processInstId,
            @RequestParam(value = "businessData") String businessData){
        TaskParam taskParam = new TaskParam();
        taskParam.setAssignee(assignee);
        taskParam.setCheckAssignee(checkAssignee);
        taskParam.setMessage(message);
        taskParam.setTaskId(taskId);
        taskParam.setOwner(owner);
        taskParam.setUserIds(userIds);
        taskParam.setProcessInstId(processInstId);
        taskParam.setBusinessData(businessData);
        // As in agree, any exception here propagates and replaces the success response.
        mutiInstanceService.disagree(taskParam,this.itcMvcService.getUserInfoScopeDatas());
        Map<String, Object> maps = new HashMap<String, Object>();
        maps.put("flag", "success");
        maps.put("msg", "提交成功");
        return ViewUtil.Json(maps);
    }
}
