// Stand-in for the platform: replaces the platform's business call result.
package com.valvotor.wf.bean;

import java.util.HashMap;
import java.util.Map;

public class ResultContext {
	private Map<String, Object> results = new HashMap<String, Object>();
	private boolean success;

	public void addResult(String name, Object value) {
		results.put(name, value);
	}

	public Object getResult(String name) {
		return results.get(name);
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
