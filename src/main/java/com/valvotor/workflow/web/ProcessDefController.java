/*
 * Serves Activiti process definitions over HTTP under /workflow/process_def. It lists definitions
 * and their tasks as JSON, streams PNG diagrams, starts instances by definition id or key, and
 * deletes every deployment that shares a definition's key. Most handlers query the injected
 * ProcessEngine's repository or runtime service, or one of the two service beans, and wrap the
 * result with Utils.jsonOf. Export and upload pair up: export writes element property records as a
 * JSON array file, and upload reads arrays of objects with process_key, element_key, property_name
 * and property_value fields and stores each one through processDefService.setElementInfo.
 */
package com.valvotor.workflow.web;

import com.valvotor.workflow.service.ProcessDefService;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 流程定义操作控制 <br>
 *
 */
@Controller
@RequestMapping(value = "/workflow/process_def")
public class ProcessDefController {
	
	Logger logger = Logger.getLogger(ProcessDefController.class);
	
	@Autowired
	ProcessEngine processEngine;
	@Autowired
	ProcessDefService processDefService;
	@Autowired
	WorkflowService workflowService;

	@RequestMapping("tasks")
	public ModelAndView tasks(@RequestParam(value = "processDefKey") String processDefKey) throws Exception {
		// latestVersion() keeps one definition per key, so get(0) is the newest version of this
		// key; an unknown key gives an empty list and get(0) throws, failing the request.
		String processDefId = processEngine.getRepositoryService().createProcessDefinitionQuery().
				processDefinitionKey(processDefKey).latestVersion().list().get(0).getId();
		return Utils.jsonOf(processDefService.getTaskInfoByProcessDefId(processDefId));
	}

	@RequestMapping("task")
	public ModelAndView task(@RequestParam(value = "processDefKey") String processDefKey,
			@RequestParam(value = "taskKey") String taskKey) throws Exception {
		Map<String, String> result = processDefService.getElementInfo(processDefKey, taskKey);
		return Utils.jsonOf(result);
	}

	@RequestMapping("setElementInfo")
	public ModelAndView setElementInfo(@RequestParam(value = "processDefKey") String processDefKey,
									   @RequestParam(value = "taskDefKey") String taskDefKey,
									   @RequestParam(value = "propertyName") String propertyName,
									   @RequestParam(value = "propertyValue") String propertyValue) throws Exception {
		// The reply is always the fixed {result: ok} map; any failure in the service surfaces as
		// an exception instead.
		workflowService.setElementInfo(processDefKey, taskDefKey, propertyName, propertyValue);
		return Utils.jsonOf(Utils.newMap("result", "ok"));
	}

	@RequestMapping("list")
	public ModelAndView list(HttpServletResponse response) throws Exception {
		// Only the latest version of each definition key is listed, each turned into a map by
		// Utils.toMapList using the properties Utils.getPublicProperties finds on the
		// ProcessDefinition interface.
		return Utils.jsonOf(Utils.toMapList(processEngine.getRepositoryService().createProcessDefinitionQuery()
				.latestVersion().list(), Utils.getPublicProperties(ProcessDefinition.class)));
	}
	
	@RequestMapping("getDiagramByProcessDefKeyWithoutVersion")
	public void getDiagramByNonversionDefKeyNoVersion(@RequestParam(value = "defKeyWithoutVersion") String nonVersionDefKey,
													  HttpServletResponse response) throws IOException {
		// The content type is set before any bytes are copied, because headers can no longer
		// change once the response is committed.
		response.setContentType("image/x-png");
		// Resolution takes two steps: the versionless key is first mapped to the latest definition
		// key, and that key is then mapped to the latest definition id.
		String processDefId = workflowService
				.queryForLatestProcessDefId(workflowService.queryForLatestProcessDefKey(nonVersionDefKey));
		IOUtils.copy(processDefService.getDiagramByDefinitionId(processDefId), response.getOutputStream());
		response.flushBuffer();
	}

	@RequestMapping("diagram")
	public void getDiagram(@RequestParam(value = "id") String processDefId, HttpServletResponse response) throws IOException {
		response.setContentType("image/x-png");
		IOUtils.copy(processDefService.getDiagramByDefinitionId(processDefId), response.getOutputStream());
		response.flushBuffer();
	}

	@RequestMapping("start_by_defid")
	public ModelAndView startByDefId(@RequestParam(value = "id") String defId,
			@RequestParam(value = "vars", required = false) String jsonParams,
			HttpServletResponse response)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, Exception {
		ProcessInstance proInst = null;
		// isEmpty treats null and "" alike, so an omitted vars parameter starts the instance with
		// no variables; otherwise vars={"amount":5} becomes the variable map passed to the engine.
		if(!StringUtils.isEmpty(jsonParams)){
			proInst = processEngine.getRuntimeService().startProcessInstanceById(defId, Utils.jsonStringToMap(jsonParams));
		}
		else{
			proInst = processEngine.getRuntimeService().startProcessInstanceById(defId);
		}
		
		return Utils.jsonOf(Utils.toMap(proInst, Utils.getPublicProperties(ProcessInstance.class)));
	}
	
	@RequestMapping("start_by_defkey")
	public ModelAndView startByDefKey(@RequestParam(value = "key") String defKey,
			@RequestParam(value = "starter") String starter)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, Exception {
		ProcessInstance proInst = workflowService.startLatestProcessInstanceByDefKey(defKey, starter, null);
		return Utils.jsonOf(Utils.toMap(proInst, Utils.getPublicProperties(ProcessInstance.class)));
	}

	@RequestMapping("delete")
	public ModelAndView delete(@RequestParam(value = "id") String defId, HttpServletResponse response) throws Throwable {
		// The id is used only to find its key, and every version under that key is collected, so
		// deleting one id removes the deployments of all its versions.
		List<ProcessDefinition> defs = processEngine.getRepositoryService().createProcessDefinitionQuery()
				.processDefinitionKey(workflowService.getDefKeyByDefId(defId)).list();
		for (ProcessDefinition d : defs) {
			// The true flag cascades the deletion, so running instances and history of each
			// deployment are removed along with it.
			processEngine.getRepositoryService().deleteDeployment(d.getDeploymentId(), true);
		}
		return Utils.jsonOf(Utils.newMap("result", "delete_ok"));
	}
	
	@RequestMapping("export")
	public void export(@RequestParam(value="key") String key,HttpServletResponse response) throws Exception{
		List<HashMap<String, String>> list=processDefService.getElementInfo(key);
		// The JSON text is built by hand with single-quoted keys and values; one record {a=x'y}
		// becomes [{'a':'x\'y'}].
		String jsonString="[";
		for(int i=0;i<list.size();i++){
			jsonString+="{";
			Map<String, String> map=list.get(i);
			Iterator it = map.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry e = (Map.Entry) it.next();
	            jsonString+="'"+e.getKey()+"':";
	            // Only values are escaped, not keys; a null value comes back from transferredSQM
	            // as null and is written as the quoted text 'null'.
	            jsonString+="'"+transferredSQM(e.getValue())+"',";
	        }
	        // This drops the comma after the record's last entry; an empty record ends in "{" and
	        // is left as is, giving {}.
	        if(jsonString.endsWith(",")){
	        	jsonString=jsonString.substring(0, jsonString.lastIndexOf(","));
	        }
	        jsonString+="},";
		}
		// This drops the comma after the last record; an empty list skips the loop and yields [].
		if(jsonString.endsWith(",")){
			jsonString=jsonString.substring(0, jsonString.lastIndexOf(","));
		}
		jsonString+="]";
		logger.info("jsonstring is "+jsonString);
		try{
	        String filename=key+".json";
	        // The download file name is the definition key plus .json, for example leave.json for
	        // key leave.
	        response.setHeader("Content-Disposition", "attachment; filename="+filename);
	        response.setContentType("text/xml;charset=utf-8");
	    	InputStream inputStream = IOUtils.toInputStream(jsonString,"utf-8");
	    	
	    	IOUtils.copy(inputStream, response.getOutputStream());
	    	response.flushBuffer();
	    }catch(Exception e){
	    	logger.error("导出processinfo 失败：key="+key);
	    	throw new Exception("导出processinfo 失败：key="+key,e);
	    }	
	}
	
	@RequestMapping("uploadProcessInfo")
	public void uploadProcessInfo(@RequestParam MultipartFile[] myfiles,HttpServletRequest request) throws Exception {
	    logger.info("start uploadbpmn");
	    // Empty parts are skipped with a log line, so an upload that mixes empty and filled files
	    // still processes the filled ones.
	    for (MultipartFile myfile : myfiles) {
	        if (!myfile.isEmpty()) {
	            logger.info("文件长度: " + myfile.getSize());
	            logger.info("文件类型: " + myfile.getContentType());
	            logger.info("文件名称: " + myfile.getName());
	            logger.info("文件原名: " + myfile.getOriginalFilename());
	            logger.info("========================================");
	            
	            BufferedReader reader = null;
	            String tempString = null;
	            String jsonstr="";
	            try {
	            	 InputStreamReader inputStreamReader = new InputStreamReader(myfile.getInputStream(), "UTF-8");
				     reader= new BufferedReader(inputStreamReader);
	            }catch (IOException e1) {  
	                e1.printStackTrace(); 
	                throw new Exception(e1);
	            }  
	  	  
	            // 一次读一行
	            try {
					// readLine strips line breaks, so the lines are joined with no separator into
					// one JSON string before parsing.
					while((tempString = reader.readLine()) != null){
				    	jsonstr+=tempString;
				    }
				} catch (IOException e) {
					e.printStackTrace();
					throw new Exception(e);
				} finally {
					// The reader is closed whether or not reading succeeded.
					reader.close();
				}
	            JSONArray jsonArray=JSONArray.fromObject(jsonstr);
	            int size = jsonArray.size();
	            logger.info("Size: "+size);
	            // Records are stored one at a time, so if one fails, the records before it in this
	            // file and any earlier files are already saved.
	            for (int i = 0; i < size; i++) {
	            	JSONObject jsonObject = jsonArray.getJSONObject(i);
	            	logger.info(jsonObject.get("process_key")+" "+
	            			jsonObject.get("element_key")+" "+jsonObject.get("property_name")+" "+
	            			jsonObject.get("property_value"));
	            	// Each object needs all four fields; a missing field gives null from get, and
	            	// toString then throws.
	            	processDefService.setElementInfo(jsonObject.get("process_key").toString(), 
	            			jsonObject.get("element_key").toString(), 
	            			jsonObject.get("property_name").toString(), 
	            			jsonObject.get("property_value").toString());
	    		}
	        } else {
	            logger.info("文件未上传");
	        }
	    }
	}
	
	 /**
	  * 转义反斜杠和单引号
	  */
	 private String transferredSQM(Object value) {  
	         // Backslashes are doubled before quotes are escaped, so the backslashes added for
	         // quotes are not doubled again; a\b'c becomes a\\b\'c.
	         if (value == null)  
	                 return null;  
	           
	         // replace single quota to \'  
	         return value.toString().replace("\\", "\\\\").replace("'", "\\'"); 
	 } 
}
