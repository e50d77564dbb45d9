/*
 * Names the process definition key and the two task definition keys that the monitor flow moves
 * between; the setters can replace these defaults.
 */
package com.valvotor.workflow.service.monitor;

import org.springframework.stereotype.Component;

@Component
public class MonitorFlowConstruction {
	/**
	 * This key is resolved to the latest deployed definition before an instance is started.
	 */
	String processDefKey = "mon_itc_test";
	
	String firstTaskKey = "first";
	String secondTaskKey = "second";
	
	public String getProcessDefKey() {
		return processDefKey;
	}
	public void setProcessDefKey(String processDefKey) {
		this.processDefKey = processDefKey;
	}
	public String getFirstTaskKey() {
		return firstTaskKey;
	}
	public void setFirstTaskKey(String firstTaskKey) {
		this.firstTaskKey = firstTaskKey;
	}
	public String getSecondTaskKey() {
		return secondTaskKey;
	}
	public void setSecondTaskKey(String secondTaskKey) {
		this.secondTaskKey = secondTaskKey;
	}
	
	
	
}
