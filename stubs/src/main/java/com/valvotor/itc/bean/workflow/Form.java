// Stand-in for the platform: replaces the platform's form configuration (table wf_form).
package com.valvotor.itc.bean.workflow;

public class Form {
	private String parentId;
	private String formCode;

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getFormCode() {
		return formCode;
	}

	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}
}
