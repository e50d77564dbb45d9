/*
 * Pairs a task definition's id with its display name, both set once by the constructor.
 */
package com.valvotor.workflow.bean;

public class TaskDefInfo {
	public String defKey;
	public String getDefKey() {
		return defKey;
	}
	public String getName() {
		return name;
	}
	public String name;
	public TaskDefInfo(String defKey , String name) {
		this.defKey = defKey;
		this.name = name;
	}
}
