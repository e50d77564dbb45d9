// Stand-in for the platform: replaces the platform's configuration entry.
package com.valvotor.itc.dto.support;

import java.util.Date;

public class Configuration {
	private String conf;
	private String val;
	private String updatedBy;
	private Date updateTime;
	private String siteId;
	private String desp;

	public String getConf() {
		return conf;
	}

	public void setConf(String conf) {
		this.conf = conf;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setsiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}
}
