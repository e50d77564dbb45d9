/*
 * Renders a PNG diagram of a running Activiti process instance with chosen nodes and sequence
 * flows highlighted, and can delete an instance or its runtime variables. getDiagram loads the
 * instance and its BPMN model, then fills up to three id lists according to a HighlightStyle,
 * using the ordered history queries and getHistoryFlows. It passes them to ProcessDiagramGenerator
 * while the engine configuration is bound to the thread-local Context, and removes it afterwards.
 * The injected engine services and JdbcTemplate are the only shared state, and nothing writes to
 * them after injection.
 */
package com.valvotor.workflow.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.ProcessEngineImpl;
import com.valvotor.workflow.utils.ProcessDiagramGenerator;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ProcessInstService {
	@Autowired
	ProcessEngine processEngine;
	@Autowired
	RuntimeService runtimeService;
	@Autowired
	RepositoryService repositoryService;
	@Autowired
	HistoryService historyService;
	@Autowired
	JdbcTemplate jdbcTemplate;

	/**
	 * Each value decides which lists getDiagram fills. History: every visited node plus derived
	 * flows. OnlyActive: current nodes only. OnlyFlowAndActive: derived flows with current nodes.
	 * HistoryActivities: visited nodes, no flows. HistoryAndActivities: current nodes, with
	 * historic task definition keys in a separate third list.
	 */
	public enum HighlightStyle {
		OnlyActive, History, OnlyFlowAndActive, HistoryActivities, HistoryAndActivities 
	};

	/**
	 * 获取流程图图像，该图像中已经根据该流程当前状况予以标注
	 * 
	 * @param processInstId
	 *            流程实例Id
	 * @param highlightedStyle
	 *            如何高亮活动节点
	 * @return 流程图图像InputStream
	 */
	public InputStream getDiagram(String processInstId, HighlightStyle highlightedStyle) {
		// The runtime query only finds running instances, so an ended or unknown id gives an empty
		// list and get(0) throws.
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
				.processInstanceId(processInstId).list().get(0);
		BpmnModel bpmnModel = repositoryService.getBpmnModel(processInstance.getProcessDefinitionId());
		List<String> activeActivityIds = new ArrayList<String>();
		List<String> hiActiveActivityIds = new ArrayList<String>();
		List<String> activeFlowIds = new ArrayList<String>();
		if(highlightedStyle==HighlightStyle.History){
			activeActivityIds = new ArrayList<String>();
			List<HistoricActivityInstance> historicActivities = getHistoryActivities(processInstId);
			for (HistoricActivityInstance activity : historicActivities) {
				activeActivityIds.add(activity.getActivityId());
			}
			activeFlowIds = getHistoryFlows(bpmnModel, historicActivities);
		}
		else if(highlightedStyle==HighlightStyle.OnlyActive){
			activeActivityIds = runtimeService.getActiveActivityIds(processInstId);
		}
		else if(highlightedStyle==HighlightStyle.OnlyFlowAndActive){
			activeActivityIds = new ArrayList<String>();
			List<HistoricActivityInstance> historicActivities = getHistoryActivities(processInstId);
			for (HistoricActivityInstance activity : historicActivities) {
				activeActivityIds.add(activity.getActivityId());
			}
			activeFlowIds = getHistoryFlows(bpmnModel, historicActivities);		
			// This replaces the visited-node ids gathered above, so the nodes show only the
			// current position while the flows still trace the history.
			activeActivityIds = runtimeService.getActiveActivityIds(processInstId);  //节点只高亮当前节点
		}
		else if(highlightedStyle==HighlightStyle.HistoryActivities){
			activeActivityIds = new ArrayList<String>();
			List<HistoricActivityInstance> historicActivities = getHistoryActivities(processInstId);
			for (HistoricActivityInstance activity : historicActivities) {
				activeActivityIds.add(activity.getActivityId());
			}							
		}
		//同时显示当前节点和已运行节点
		else if(highlightedStyle==HighlightStyle.HistoryAndActivities){
			activeActivityIds =runtimeService.getActiveActivityIds(processInstId);
			// These task definition keys go into the third list, which stays separate from the
			// current activity ids, so the generator can mark visited tasks and current nodes
			// differently.
			List<HistoricTaskInstance> historicTasks = getHistoryTasks(processInstId);
			for (HistoricTaskInstance task : historicTasks) {
				hiActiveActivityIds.add(task.getTaskDefinitionKey());
			}
		}
		// The cast requires the engine to be a ProcessEngineImpl. The configuration is bound to
		// the thread for the duration of generation and removed right after, so the thread does
		// not keep it.
		Context.setProcessEngineConfiguration(((ProcessEngineImpl) processEngine).getProcessEngineConfiguration());
		InputStream imageStream = ProcessDiagramGenerator.generateDiagram(bpmnModel, "png", activeActivityIds,
				activeFlowIds, hiActiveActivityIds);
		Context.removeProcessEngineConfiguration();
		return imageStream;

	}
	
	
	private List<HistoricActivityInstance> getHistoryActivities(String processInstId) {
		return historyService.createHistoricActivityInstanceQuery()
				.processInstanceId(processInstId).orderByHistoricActivityInstanceStartTime().asc()
				.list();
	}
	
	private List<HistoricTaskInstance> getHistoryTasks(String processInstId) {
		return historyService.createHistoricTaskInstanceQuery()
				.processInstanceId(processInstId).orderByHistoricTaskInstanceStartTime().asc()
				.list();
	}
	
	/**
	 * Marks a sequence flow as taken when both its ends were visited and its source started no
	 * later than its target. The map keeps the last instance per activity id, which is the latest
	 * start because the input is sorted ascending. Example: A started at 10:00 and B at 10:05, so
	 * flow A→B is added, while a back flow B→A is added only if B started no later than A.
	 */
	private List<String> getHistoryFlows(BpmnModel bpmnModel, List<HistoricActivityInstance> activities) {
		List<String> resList = new ArrayList<String>();
		Map<String, HistoricActivityInstance> activityHash = new HashMap<String, HistoricActivityInstance>();
		for (HistoricActivityInstance activity : activities) {
			activityHash.put(activity.getActivityId(), activity);
		}
		// 根据已执行的节点集合获取对应的连线
		for (FlowElement element : bpmnModel.getMainProcess().getFlowElements()) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				try {
					HistoricActivityInstance source = activityHash.get(flow.getSourceRef());
					HistoricActivityInstance target = activityHash.get(flow.getTargetRef());
					// TODO:判断这样比较正确吗?
					if (source.getStartTime().compareTo(target.getStartTime()) <= 0) {
						resList.add(flow.getId());
					}
				} catch (Throwable e) {
				}
			}
		}
		return resList;
	}
	
	public void delete(String processInstId, String reason){
		runtimeService.deleteProcessInstance(processInstId, reason);
	}
	
	public void deleteVariable(String processInstId){
		// Runs a direct SQL delete on the engine's runtime variable table, keyed by process
		// instance id, outside the RuntimeService API.
		String sql = "delete from act_ru_variable where proc_inst_id_ = ?";
		jdbcTemplate.update(sql, processInstId);		
	}
}
