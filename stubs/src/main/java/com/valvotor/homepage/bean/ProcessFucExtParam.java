// Stand-in for the platform: replaces the platform's home-page options of a work item.
package com.valvotor.homepage.bean;

import com.valvotor.itc.dto.sec.SecProcRoute.VisibleType;

public class ProcessFucExtParam {
	private VisibleType visibleType;
	private boolean hasSubProcess;
	private String parentBusinessId;
	private boolean siteGetRoute;

	public void setVisibleType(VisibleType visibleType) {
		this.visibleType = visibleType;
	}

	public void setHasSubProcess(boolean hasSubProcess) {
		this.hasSubProcess = hasSubProcess;
	}

	public void setParentBusinessId(String parentBusinessId) {
		this.parentBusinessId = parentBusinessId;
	}

	public void setSiteGetRoute(boolean siteGetRoute) {
		this.siteGetRoute = siteGetRoute;
	}

	@Override
	public String toString() {
		return "visibleType=" + visibleType + " hasSubProcess=" + hasSubProcess + " parentBusinessId=" + parentBusinessId
				+ " siteGetRoute=" + siteGetRoute;
	}
}
