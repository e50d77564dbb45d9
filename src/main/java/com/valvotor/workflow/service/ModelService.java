/*
 * Turns editor models stored in the Activiti repository into usable artifacts. Each path reads the
 * model's JSON editor source and converts it with BpmnJsonConverter into a BpmnModel, which is
 * then rendered as BPMN XML, deployed, or drawn as a PNG diagram. Deployment is gated by
 * ProcessDefKeyValidation on the main process id, so a model whose key is malformed or skips a
 * version is not deployed. Deletion is delegated to WorkflowService inside a transaction.
 */
package com.valvotor.workflow.service;

import com.valvotor.workflow.process.ProcessDefKeyValidation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.ProcessEngineImpl;
import com.valvotor.workflow.utils.ProcessDiagramGenerator;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.xml.sax.SAXException;

@Component
public class ModelService {
	private static final Logger logger = Logger.getLogger(ModelService.class);
	@Autowired
	RepositoryService repositoryService;
	@Autowired
	ProcessEngine processEngine;
	@Autowired
	ProcessDefKeyValidation processDefKeyValidation;
	@Autowired
	WorkflowService workflowService;
	@Autowired
	JdbcTemplate jdbcTemplate;
	
	public String getXml(String modelId) throws JsonProcessingException, IOException {
		return getXml(getBpmnModel(modelId));
	}
	
	/**
	 * The cast requires the editor source's root JSON node to be an object; any other root throws
	 * ClassCastException.
	 */
	public BpmnModel getBpmnModel(String modelId) throws JsonProcessingException, IOException{
		Model modelData = repositoryService.getModel(modelId);
		ObjectNode modelNode = (ObjectNode) new ObjectMapper()
				.readTree(repositoryService.getModelEditorSource(modelData.getId()));
		return new BpmnJsonConverter().convertToBpmnModel(modelNode);
	}
	
	public String getXml(BpmnModel bpmnModel) throws UnsupportedEncodingException {
		byte[] bpmnBytes = new BpmnXMLConverter().convertToXML(bpmnModel);
		// The converter's bytes are decoded as UTF-8 to build the returned string.
		return new String(bpmnBytes, "UTF-8");
	}

	public Deployment deploy(String modelId) throws JsonProcessingException, IOException, SAXException {
		Model modelData = repositoryService.getModel(modelId);
		ObjectNode modelNode = (ObjectNode) new ObjectMapper()
				.readTree(repositoryService.getModelEditorSource(modelData.getId()));
		BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(modelNode);
		// Anything but Valid makes this return null instead of throwing, so callers must check for
		// null before using the deployment.
		if(processDefKeyValidation.validate(model.getMainProcess().getId()) != ProcessDefKeyValidation.Result.Valid){
			return null;
		}
		byte[] bpmnBytes = new BpmnXMLConverter().convertToXML(model);
		
		// The .bpmn20.xml suffix makes Activiti parse the resource as BPMN during deployment; a
		// model named leave becomes leave.bpmn20.xml.
		String processName = modelData.getName() + ".bpmn20.xml";
		String xmlString = new String(bpmnBytes, "UTF-8");
		logger.debug("=================================");
		logger.debug(xmlString);
		
		// The deployment takes the model's name and holds the generated XML as its single
		// resource.
		return repositoryService.createDeployment()
				.name(modelData.getName())
				.addString(processName, xmlString)
				.deploy();
	}
	
	public InputStream getDiagram(String modelId) throws JsonProcessingException, IOException {
		Model modelData = repositoryService.getModel(modelId);
		BpmnJsonConverter jsonConverter = new BpmnJsonConverter();
		JsonNode editorNode = new ObjectMapper()
				.readTree(repositoryService.getModelEditorSource(modelData.getId()));
		//编辑数据转换
		BpmnModel bpmnModel = jsonConverter.convertToBpmnModel(editorNode);
		//生成流程图
		ProcessEngineImpl defaultProcessEngine = (ProcessEngineImpl)processEngine;
		// The diagram generator reads the engine configuration from the thread-bound Context, so
		// it is set just before generation and removed right after.
		Context.setProcessEngineConfiguration(defaultProcessEngine.getProcessEngineConfiguration());
		// Three empty lists mean the PNG has nothing highlighted.
		InputStream imageStream = ProcessDiagramGenerator.generateDiagram(bpmnModel, "png",
				new ArrayList<String>(),new ArrayList<String>(),new ArrayList<String>());
		Context.removeProcessEngineConfiguration();
		return imageStream;
	}

	@Transactional
	public void delete(String id, String flag) {
		workflowService.deleteModel(id, flag);
		logger.debug("delete model ok");
	}
	
}
