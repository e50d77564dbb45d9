/*
 * Loads the main process of a deployed BPMN model and indexes it for lookups: every flow element
 * by id, user tasks and call activities together as tasks, and sequence-flow ids grouped by source
 * element and by target element. The constructor calls parse at once, so each instance reflects
 * one definition; calling parse again rebuilds every map for another definition id. Lookups return
 * null for ids with no entry, and the flow lookups hand back the internal lists.
 */
package com.valvotor.workflow.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.UserTask;
import org.activiti.engine.ProcessEngine;

public class ProcessDefInfo {
	private ProcessEngine processEngine;
	private String defId;
	private org.activiti.bpmn.model.Process processModel;
	private Map<String, FlowElement> flowElementMap;
	private Map<String ,List<String>> sequenceFlowsBySourceRef;
	private Map<String ,List<String>> sequenceFlowsByTargetRef;
	/**
	 * Holds UserTask and CallActivity elements only; these are what getTasks returns.
	 */
	private Map<String, FlowElement> taskMap;
	
	public ProcessDefInfo(ProcessEngine processEngine, String processDefId) {
		setProcessEngine(processEngine);
		parse(processDefId);
	}
	private void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}
	
	public void parse(String processDefId){
		this.defId = processDefId;
		// Only the model's main process is indexed; any other process in the same BPMN model is
		// ignored.
		this.processModel = this.processEngine.getRepositoryService().getBpmnModel(defId).getMainProcess();
		this.flowElementMap = new HashMap<String, FlowElement>();
		this.sequenceFlowsBySourceRef = new HashMap<String ,List<String>>();
		this.sequenceFlowsByTargetRef = new HashMap<String ,List<String>>();
		this.taskMap = new HashMap<String, FlowElement>();
		
		// For a flow f1 from element start to element t1, bySource maps start to [f1] and byTarget
		// maps t1 to [f1]; later flows sharing an end are appended to the same list.
		for (FlowElement el : processModel.getFlowElements()) {
			flowElementMap.put(el.getId(), el);
			if(el instanceof UserTask){
				this.taskMap.put(el.getId(), el);
			}
			if(el instanceof CallActivity){
				this.taskMap.put(el.getId(), el);
			}
			
			if (el instanceof SequenceFlow) {
				SequenceFlow sf = (SequenceFlow) el;
				List<String> flows = sequenceFlowsBySourceRef.get(sf.getSourceRef());
				if(flows == null){
					flows = new ArrayList<String>();
					sequenceFlowsBySourceRef.put(sf.getSourceRef(), flows);
				}
				flows.add(sf.getId());
				flows = sequenceFlowsByTargetRef.get(sf.getTargetRef());
				if(flows == null){
					flows = new ArrayList<String>();
					sequenceFlowsByTargetRef.put(sf.getTargetRef(), flows);
				}
				flows.add(sf.getId());
			}
		}
	}
	
	/**
	 * Returns null, not an empty list, for an element with no outgoing flow, such as an end event.
	 */
	public List<String> getSequenceFlowBySourceRef(String sourceRefId){
		return this.sequenceFlowsBySourceRef.get(sourceRefId);
	}

	public List<String> getSequenceFlowByTargetRef(String targetRef){
		return this.sequenceFlowsByTargetRef.get(targetRef);
	}
	
	public FlowElement getElement(String id){
		return this.flowElementMap.get(id);
	}

	/**
	 * Returns a fresh list, so callers may change it; order follows HashMap iteration, not the
	 * order in the definition.
	 */
	public List<FlowElement> getTasks() {
		List<FlowElement> ts = new ArrayList<FlowElement>();
		ts.addAll(this.taskMap.values());
		return ts;
	}
}
