// Stand-in for the platform: replaces the platform's business call request (service class, method, parameters).
package com.valvotor.wf.bean;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {
	private String methodName;
	private Class<?> serviceClass;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}
}
