// Stand-in for the platform: replaces the platform's home-page work item kinds.
package com.valvotor.homepage.bean;

public class WorktaskBean {
	public enum TaskType {
		Main, Sub
	}
}
