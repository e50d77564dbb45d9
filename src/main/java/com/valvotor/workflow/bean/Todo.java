/*
 * Couples an Activiti task with an owner string; getTaskId reads the id from the wrapped task.
 */
package com.valvotor.workflow.bean;

import org.activiti.engine.task.Task;

public class Todo {
	private Task task;
	private String owner;
	public String getTaskId() {
		return this.task.getId();
	}
	public Task getTask() {
		return task;
	}
	public String getOwner() {
		return owner;
	}
	public Todo(Task task, String owner) {
		this.task = task;
		this.owner = owner;
	}
	
}
