/*
 * Workflow-specific BaseException, built with or without a message.
 */
package com.valvotor.workflow.exception;

import com.valvotor.mvc.exception.BaseException;

public class WorkFlowException extends BaseException {

	public WorkFlowException() {
	}
	public WorkFlowException(String msg) {
		super(msg);
	}
	
}
