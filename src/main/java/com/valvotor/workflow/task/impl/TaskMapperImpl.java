package com.valvotor.workflow.task.impl;

import com.valvotor.itc.util.ApplicationConfig;
import com.valvotor.workflow.task.TaskMapper;

import jodd.util.StringUtil;

import org.springframework.stereotype.Component;

@Component
public class TaskMapperImpl implements TaskMapper {

	@Override
	public String map(String processDefinitionKey, String taskKey) {
		String[] ps = StringUtil.split(processDefinitionKey.toLowerCase(), "_");
		String[] xs = StringUtil.split(taskKey.toLowerCase(), "_");
		for (int i = 0; i < xs.length; i++) {
			xs[i] = StringUtil.capitalize(xs[i]);
		}
		String taskPath = ApplicationConfig.getConfig("workflow.taskHandlerPath") == null ? "com.timss."
				: ApplicationConfig.getConfig("workflow.taskHandlerPath");
		return new StringBuilder(String.valueOf(taskPath)).append(ps[0]).append(".flow.")
				.append(ps[1]).append(".").append(ps[2]).append(".").append(ps[3])
				.append(".").append(StringUtil.join(xs)).toString();
	}

}
