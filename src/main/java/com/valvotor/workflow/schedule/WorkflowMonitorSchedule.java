/*
 * Spring bean, created eagerly because of Lazy(false), with two entry points. runWorkflow forwards
 * to the monitor service and watchDog forwards to the watchdog service, each only when the
 * configured run mode is Produce; in any other mode both return without doing anything.
 */
package com.valvotor.workflow.schedule;

import com.valvotor.itc.code.RuntimeEnvironment_Mode;
import com.valvotor.mvc.configs.MvcConfig;
import com.valvotor.workflow.service.monitor.WorkflowMonitorService;
import com.valvotor.workflow.service.monitor.WorkflowMonitorWatchDogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class WorkflowMonitorSchedule {
	@Autowired
	WorkflowMonitorService workflowMonitorService;
	
	@Autowired
	WorkflowMonitorWatchDogService watchDogService;
	
	public void runWorkflow() {
        if (MvcConfig.getCurRunMode() == RuntimeEnvironment_Mode.Produce) {
        	workflowMonitorService.runWorkflow();
        }
	}
	
	public void watchDog() {
        if (MvcConfig.getCurRunMode() == RuntimeEnvironment_Mode.Produce) {
        	watchDogService.watchDog();
        }
	}
}
