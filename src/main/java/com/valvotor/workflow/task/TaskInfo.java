/*
 * Exposes a task's definition key, instance id, process instance id and name with its parameter
 * objects; only the extension parameters can be replaced.
 */
package com.valvotor.workflow.task;

import com.valvotor.workflow.bean.TaskParam;
import com.valvotor.workflow.bean.WorkFlowExtParam;

/**
 * TaskInfo : 任务执行期间的请求参数信息以及返回结果信息
 *
 */
public interface TaskInfo {

	public String getTaskDefKey();

	public String getTaskInstId();

	public String getProcessInstanceId();

	// 请求参数
	public WorkFlowExtParam getWorkFlowExtParam();

	public void setWorkFlowExtParam(WorkFlowExtParam extParam);

	public TaskParam getTaskParams();

	public String getTaskName();

}
