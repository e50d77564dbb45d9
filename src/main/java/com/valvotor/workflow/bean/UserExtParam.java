/*
 * Immutable pair of a user id and a site id, set once by the constructor.
 */
package com.valvotor.workflow.bean;

/**
 * 下一环节办理人的扩展参数（办理人所在站点）
 */
public class UserExtParam {
	private String userId;
	private String siteId;

	public UserExtParam(String userId, String siteId) {
		this.userId = userId;
		this.siteId = siteId;
	}

	public String getSiteId() {
		return siteId;
	}
}
