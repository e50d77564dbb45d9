// Stand-in for the platform: replaces the platform's process variable description of a form.
package com.valvotor.itc.bean.workflow;

public class ProcessVariable {
	private String fieldCode;

	public String getFieldCode() {
		return fieldCode;
	}

	public void setFieldCode(String fieldCode) {
		this.fieldCode = fieldCode;
	}
}
