// Stand-in for the platform: replaces the platform's to-do activity with its options.
package com.valvotor.todo.bean;

import com.valvotor.itc.chita.bean.ActivityDefine;
import com.valvotor.itc.chita.bean.ExtendAttribute;

public class ActivityDefineWithOption {
	private ActivityDefine activityDefine;
	private ExtendAttribute extendAttribute;

	public ActivityDefineWithOption(ActivityDefine activityDefine, ExtendAttribute extendAttribute) {
		this.activityDefine = activityDefine;
		this.extendAttribute = extendAttribute;
	}

	public ActivityDefine getActivityDefine() {
		return activityDefine;
	}

	public ExtendAttribute getExtendAttribute() {
		return extendAttribute;
	}
}
