/*
 * Combines the Activiti repository with a WF_PROCESS_INFO table of extra properties, keyed by
 * process key, element key and property name. Task listing builds a ProcessDefInfo for a
 * definition, takes its user tasks and call activities, and attaches each one's stored properties,
 * using the process key taken from the definition id. Key-based methods first resolve the latest
 * deployed version of the key. Diagram methods render a definition as a PNG, optionally
 * highlighting some activity ids.
 */
package com.valvotor.workflow.service;

import com.valvotor.workflow.bean.TaskDefInfo;
import com.valvotor.workflow.process.ProcessDefInfo;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.ProcessEngineImpl;
import com.valvotor.workflow.utils.ProcessDiagramGenerator;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;

@Component
public class ProcessDefService {
	@Autowired
	ProcessEngine processEngine;
	@Autowired
	RuntimeService runtimeService;
	@Autowired
	RepositoryService repositoryService;
	@Autowired
	JdbcTemplate jdbcTemplate;
	
	/**
	 * extraInfo is the map built by the two-argument getElementInfo for that task, marker entries
	 * included.
	 */
	public static class TaskInfo{
		public String defKey;
		public String name;
		public Map<String,String> extraInfo;
	}
	
	/**
	 * Upserts one property: a select checks whether the row exists, then an insert or an update
	 * runs, and the count of rows affected is returned.
	 */
	public int setElementInfo(String processDefKey, String elementKey, String propertyName, String propertyValue){
		
		List<Map<String, Object>> xs = jdbcTemplate.queryForList("SELECT process_key, element_key, property_name, property_value "
				+ " FROM WF_PROCESS_INFO"
				+ " WHERE process_key = ? and element_key = ? and property_name = ?", 
				new Object[]{processDefKey, elementKey, propertyName});
		
		if(xs.isEmpty()){
			return jdbcTemplate.update("insert into WF_PROCESS_INFO(process_key, element_key, property_name, property_value) values(?,?,?,?)",
					processDefKey, elementKey, propertyName, propertyValue);			
		}else{
			return jdbcTemplate.update("update WF_PROCESS_INFO set property_value = ? " + 
					" where process_key = ? and element_key = ? and property_name = ?",
					propertyValue, processDefKey, elementKey, propertyName);
		}
		
	}
	
	/**
	 * Merges all rows for one element into name-to-value pairs; if a name repeats, the last row
	 * read wins.
	 */
	public Map<String,String> getElementInfo(String processDefKey,String elementKey){
		final HashMap<String,String> resMap = new HashMap<String,String>();
		jdbcTemplate.query("SELECT process_key, element_key, property_name, property_value "
				+ " FROM WF_PROCESS_INFO"
				+ " WHERE process_key = ? and element_key = ?", 
				new Object[]{processDefKey, elementKey}, new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet r) throws SQLException {
						resMap.put(r.getString("property_name"), r.getString("property_value"));						
					}
				});
		// Added after the query, these marker entries overwrite stored properties with the same
		// names and keep the map non-empty even when no rows match.
		resMap.put("__processDefKey__", processDefKey);
		resMap.put("__elementKey__", elementKey);
		return resMap;
	}
	
	/**
	 * Returns one four-entry map per row of the process, while the two-argument overload merges an
	 * element's rows into a single map.
	 */
	public List<HashMap<String, String>> getElementInfo(String processDefKey){
		final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		final HashMap<String, String> resMap = new HashMap<String,String>();
		jdbcTemplate.query("SELECT process_key, element_key, property_name, property_value "
				+ " FROM WF_PROCESS_INFO"
				+ " WHERE process_key = ? ", 
				new Object[]{processDefKey}, new RowCallbackHandler() {
					
					@Override
					public void processRow(ResultSet r) throws SQLException {
						HashMap<String,String> resMap = new HashMap<String,String>();
						resMap.put("process_key",r.getString("process_key"));
						resMap.put("element_key",r.getString("element_key"));
						resMap.put("property_name", r.getString("property_name"));
						resMap.put("property_value", r.getString("property_value"));
						list.add(resMap);
					}
				});
		
		return list;
	}
	

	/**
	 * Activiti definition ids take the form key:version:suffix, so the text before the first colon
	 * is the key; abc_d1_e_v002:3:77 gives abc_d1_e_v002. An id with no colon makes indexOf return
	 * -1 and substring throw.
	 */
	public String getDefKeyByDefId(String processDefId) {
		int i = processDefId.indexOf(":");
		return processDefId.substring(0, i);
	}
	
	/**
	 * Parses the definition once, then runs one property query per task.
	 */
	public List<TaskInfo> getTaskInfoByProcessDefId(String processDefId) {
		ArrayList<TaskInfo> res = new ArrayList<TaskInfo>(); 
		ProcessDefInfo proDefInfo = new ProcessDefInfo(processEngine, processDefId);
		for (FlowElement task : proDefInfo.getTasks()) {
			TaskInfo ti = new TaskInfo();
			ti.defKey = task.getId();
			ti.name = task.getName();
			ti.extraInfo = getElementInfo(getDefKeyByDefId(processDefId), ti.defKey);
			res.add(ti);
		}
		return res;
	}
	
	public List<TaskInfo> getTaskInfoByProcessDefKey(String processDefKey) {
		ArrayList<TaskInfo> res = new ArrayList<TaskInfo>(); 
		// latestVersion narrows the query to the newest definition; list().get(0) throws
		// IndexOutOfBoundsException when no definition has the key.
		String processDefId = processEngine.getRepositoryService()
			.createProcessDefinitionQuery()
			.processDefinitionKey(processDefKey)
			.latestVersion()
			.list().get(0).getId();
		ProcessDefInfo proDefInfo = new ProcessDefInfo(processEngine, processDefId);
		for (FlowElement task : proDefInfo.getTasks()) {
			TaskInfo ti = new TaskInfo();
			ti.defKey = task.getId();
			ti.name = task.getName();
			ti.extraInfo = getElementInfo(getDefKeyByDefId(processDefId), ti.defKey);
			res.add(ti);
		}
		return res;
	}
	
	/**
	 * Resolves the newest definition for the key the same way as above, then draws it with nothing
	 * highlighted.
	 */
	public InputStream getDiagramByDefinitionKey(String processDefKey) {
		String defId = repositoryService.createProcessDefinitionQuery()
				.processDefinitionKey(processDefKey).latestVersion()
				.list().get(0).getId();
		return getDiagramByDefinitionId(defId, new ArrayList<String>());
	}
	
	public TaskDefInfo getTaskDefInfoByTaskDefKey(String processDefId,String taskDefKey){
		ProcessDefInfo proDef = new ProcessDefInfo(processEngine, processDefId);
		// Any flow element id is accepted, not only tasks; an unknown id returns null and the next
		// line throws NullPointerException.
		FlowElement task = proDef.getElement(taskDefKey);
		return new TaskDefInfo(task.getId(), task.getName());
	}
	
	public TaskDefInfo getTaskDefInfoByprocessDefKeyAndTaskDefKey(String processDefKey,String taskDefKey){
		// Same latest-version lookup as in getTaskInfoByProcessDefKey, with the same exception
		// when the key is unknown.
		String processDefId = processEngine.getRepositoryService()
				.createProcessDefinitionQuery()
				.processDefinitionKey(processDefKey)
				.latestVersion()
				.list().get(0).getId();
		ProcessDefInfo proDef = new ProcessDefInfo(processEngine, processDefId);
		FlowElement task = proDef.getElement(taskDefKey);
		return new TaskDefInfo(task.getId(), task.getName());
	}
	
	
	/**
	 * 根据流程定义获得流程的图
	 * @param processDefId
	 * @param hilightedActivityIds
	 * @return
	 */
	public InputStream getDiagramByDefinitionId(String processDefId, List<String> hilightedActivityIds){
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefId);
		//转换
		Context.setProcessEngineConfiguration(((ProcessEngineImpl)processEngine).getProcessEngineConfiguration());
		// Activity ids in hilightedActivityIds are drawn highlighted; the two empty lists add no
		// further highlights.
		InputStream imageStream = ProcessDiagramGenerator.generateDiagram(bpmnModel, "png", hilightedActivityIds,
				new ArrayList<String>(),new ArrayList<String>());
		Context.removeProcessEngineConfiguration();
		return imageStream;
	}
	
	/**
	 * 根据流程定义获得流程的图
	 * @param processDefId
	 * @return
	 */
	public InputStream getDiagramByDefinitionId(String processDefId){
		// Same diagram with nothing highlighted.
		return getDiagramByDefinitionId(processDefId, new ArrayList<String>());
	}
	
}
