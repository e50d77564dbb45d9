/*
 * Holds the run state of the heartbeat monitor flow in one Spring singleton that the monitor
 * service and the watchdog share. Each monitor tick checks the stop and loaded flags, stores the
 * process instance id, and increments runningTime. The watchdog compares runningTime between its
 * own checks to spot a stalled timer. restart resets the flags and the counter but leaves
 * processInstId untouched.
 */
package com.valvotor.workflow.service.monitor;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class FlowStatusForMonitor {
	// 是否已加载配置
	boolean loadProperties = false;
	boolean isFlowStart = false;

	String processInstId;

	long runningTime = 0;

	boolean excuteSuccess = true;

	@SuppressWarnings("unused")
	String sendMessageRule = "default";

	boolean stopFlag = false;

	public void stopFlow() {
		this.stopFlag = true;
		this.runningTime = 0;
	}

	public boolean isStop() {
		return stopFlag;
	}

	/**
	 * Started means a non-blank instance id is set; the separate isFlowStart flag plays no part in
	 * this check.
	 */
	public boolean isFlowStarted() {
		if (StringUtils.isNotBlank(processInstId)) {
			return true;
		}
		return false;
	}

	public void restart() {
		this.isFlowStart = false;
		this.runningTime = 0;
		loadProperties = false;
		excuteSuccess = true;
		stopFlag = false;
	}

	public boolean isFlowStart() {
		return isFlowStart;
	}

	public void setFlowStart(boolean isFlowStart) {
		this.isFlowStart = isFlowStart;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public long getRunningTime() {
		return runningTime;
	}

	public void addRunningTime() {
		this.runningTime++;
	}

	public boolean isExcuteSuccess() {
		return excuteSuccess;
	}

	public void setExcuteSuccess(boolean excuteSuccess) {
		this.excuteSuccess = excuteSuccess;
	}

	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}

	public boolean isStopFlag() {
		return stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	public boolean isLoadProperties() {
		return loadProperties;
	}

	public void setLoadProperties(boolean loadProperties) {
		this.loadProperties = loadProperties;
	}
}
