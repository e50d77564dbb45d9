/*
 * Resolves a process definition key and task definition key to a handler class name.
 */
package com.valvotor.workflow.task;

public interface TaskMapper {

	public String map(String pkey, String tkey);

}
