// Stand-in for the platform: replaces the platform's module definition (table wf_process_module).
package com.valvotor.mvc.bean.module;

public class WfProcessModule {
	private String serviceName;
	private String processDefKey;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getProcessDefKey() {
		return processDefKey;
	}

	public void setProcessDefKey(String processDefKey) {
		this.processDefKey = processDefKey;
	}
}
