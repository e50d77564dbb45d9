/*
 * Replaces Activiti's auto-deployment so each configured resource becomes a deployment of its own,
 * named after its file. Duplicate filtering makes the engine skip a resource whose content matches
 * the latest deployment of the same name.
 */
package com.valvotor.workflow.process;

import java.io.IOException;
import java.io.InputStream;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.ProcessEngine;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.core.io.Resource;

/**
 * 每个 deploymentResources 中的流程文件单独部署（部署名为文件名，未改动的不重复部署），
 * 删除一个流程定义时只删除该流程的部署
 */
public class ProcessDefDeployConfiguration extends SpringProcessEngineConfiguration {

	@Override
	protected void autoDeployResources(ProcessEngine processEngine) {
		if (deploymentResources == null) {
			return;
		}
		for (Resource resource : deploymentResources) {
			try (InputStream in = resource.getInputStream()) {
				processEngine.getRepositoryService().createDeployment().enableDuplicateFiltering()
						.name(resource.getFilename()).addInputStream(resource.getFilename(), in).deploy();
			} catch (IOException e) {
				// An unreadable resource stops the loop; resources deployed before it stay
				// deployed.
				throw new ActivitiException("couldn't auto deploy resource " + resource, e);
			}
		}
	}
}
