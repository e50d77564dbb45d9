// Stand-in for the platform: replaces the platform's module manager.
package com.valvotor.formconf.service;

import com.valvotor.mvc.bean.module.WfProcessModule;

public interface IWfProcessModuleManager {
	WfProcessModule queryDetail(String moduleId, String siteid);
}
