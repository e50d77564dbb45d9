/*
 * Builds a fully qualified handler class name from a process definition key and a task key, taking
 * the package prefix from configuration or a built-in default.
 */
package com.valvotor.workflow.task.impl;

import com.valvotor.itc.util.ApplicationConfig;
import com.valvotor.workflow.task.TaskMapper;

import jodd.util.StringUtil;

import org.springframework.stereotype.Component;

@Component
public class TaskMapperImpl implements TaskMapper {

	@Override
	public String map(String processDefinitionKey, String taskKey) {
		// Both keys are lower-cased and split on underscores, and only the first four process
		// parts are used. A key with fewer than four parts throws ArrayIndexOutOfBoundsException.
		// For example, "AB_CD_EF_GH" with task "FIRST_STEP" gives the prefix plus
		// "ab.flow.cd.ef.gh.FirstStep".
		String[] ps = StringUtil.split(processDefinitionKey.toLowerCase(), "_");
		String[] xs = StringUtil.split(taskKey.toLowerCase(), "_");
		for (int i = 0; i < xs.length; i++) {
			xs[i] = StringUtil.capitalize(xs[i]);
		}
		String taskPath = ApplicationConfig.getConfig("workflow.taskHandlerPath") == null ? "com.timss."
				: ApplicationConfig.getConfig("workflow.taskHandlerPath");
		return taskPath + ps[0] + ".flow."
				+ ps[1] + "." + ps[2] + "." + ps[3]
				+ "." + StringUtil.join(xs);
	}

}
