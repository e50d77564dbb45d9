/*
 * Draws a process diagram with the parent generator's highlights, then adds one more highlight box
 * around each activity listed in historicActivities before rendering the image.
 */
package com.valvotor.workflow.utils;

import java.io.InputStream;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.engine.impl.bpmn.diagram.ProcessDiagramCanvas;

/**
 * 流程图生成：在 Activiti 的高亮（当前节点、连线）之外，再高亮已经执行过的节点
 */
public class ProcessDiagramGenerator extends org.activiti.engine.impl.bpmn.diagram.ProcessDiagramGenerator {

	public static InputStream generateDiagram(BpmnModel bpmnModel, String imageType, List<String> highLightedActivities,
			List<String> highLightedFlows, List<String> historicActivities) {
		ProcessDiagramCanvas canvas = generateDiagram(bpmnModel, highLightedActivities, highLightedFlows);
		for (String activityId : historicActivities) {
			GraphicInfo g = bpmnModel.getGraphicInfo(activityId);
			// Ids without graphic info in the model are skipped; coordinates are truncated to
			// whole pixels, so x 120.7 draws at 120.
			if (g != null) {
				canvas.drawHighLight((int) g.getX(), (int) g.getY(), (int) g.getWidth(), (int) g.getHeight());
			}
		}
		return canvas.generateImage(imageType);
	}
}
