/*
 * Reports whether the multi-instance step of an execution is complete.
 */
package com.valvotor.workflow.service.mutiInstance;

import org.activiti.engine.runtime.Execution;

public interface MutiInstanceCompleteService {
	
	boolean isComplete(Execution execution);

}
