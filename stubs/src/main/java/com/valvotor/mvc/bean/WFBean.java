// Stand-in for the platform: replaces the platform's workflow bean that business modules hand to WorkflowService.
package com.valvotor.mvc.bean;

import com.valvotor.mvc.bean.workflow.NodeConf;

import java.util.HashMap;
import java.util.Map;

public class WFBean {
	private String processInstId;
	private String processDefKey;
	private String currentTaskId;
	private String currentTaskDefKey;
	private String currentTaskName;
	private String wfStatus;
	private String nextUserId;
	private String auditMsg;
	private String nextTaskDefKey;
	private String businessType;
	private String siteid;
	private String createuser;
	private String deptid;
	private String businessId;
	private String businessNo;
	private String businessTypeName;
	private String businessDesc;
	private String businessUrl;
	private boolean hasAuditPermisson;
	private boolean isCommited;
	private boolean isApplicant;
	private NodeConf nodeConf;
	private Map<String, Object> itemMap;
	private Map<String, Object> relatedDataMap = new HashMap<String, Object>();

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public String getProcessDefKey() {
		return processDefKey;
	}

	public void setProcessDefKey(String processDefKey) {
		this.processDefKey = processDefKey;
	}

	public String getCurrentTaskId() {
		return currentTaskId;
	}

	public void setCurrentTaskId(String currentTaskId) {
		this.currentTaskId = currentTaskId;
	}

	public String getCurrentTaskDefKey() {
		return currentTaskDefKey;
	}

	public void setCurrentTaskDefKey(String currentTaskDefKey) {
		this.currentTaskDefKey = currentTaskDefKey;
	}

	public String getCurrentTaskName() {
		return currentTaskName;
	}

	public void setCurrentTaskName(String currentTaskName) {
		this.currentTaskName = currentTaskName;
	}

	public String getWfStatus() {
		return wfStatus;
	}

	public void setWfStatus(String wfStatus) {
		this.wfStatus = wfStatus;
	}

	public String getNextUserId() {
		return nextUserId;
	}

	public void setNextUserId(String nextUserId) {
		this.nextUserId = nextUserId;
	}

	public String getAuditMsg() {
		return auditMsg;
	}

	public void setAuditMsg(String auditMsg) {
		this.auditMsg = auditMsg;
	}

	public String getNextTaskDefKey() {
		return nextTaskDefKey;
	}

	public void setNextTaskDefKey(String nextTaskDefKey) {
		this.nextTaskDefKey = nextTaskDefKey;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getSiteid() {
		return siteid;
	}

	public void setSiteid(String siteid) {
		this.siteid = siteid;
	}

	public String getCreateuser() {
		return createuser;
	}

	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}

	public String getDeptid() {
		return deptid;
	}

	public void setDeptid(String deptid) {
		this.deptid = deptid;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getBusinessNo() {
		return businessNo;
	}

	public void setBusinessNo(String businessNo) {
		this.businessNo = businessNo;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public String getBusinessDesc() {
		return businessDesc;
	}

	public void setBusinessDesc(String businessDesc) {
		this.businessDesc = businessDesc;
	}

	public String getBusinessUrl() {
		return businessUrl;
	}

	public void setBusinessUrl(String businessUrl) {
		this.businessUrl = businessUrl;
	}

	public boolean getHasAuditPermisson() {
		return hasAuditPermisson;
	}

	public void setHasAuditPermisson(boolean hasAuditPermisson) {
		this.hasAuditPermisson = hasAuditPermisson;
	}

	public boolean getIsCommited() {
		return isCommited;
	}

	public void setIsCommited(boolean isCommited) {
		this.isCommited = isCommited;
	}

	public boolean getIsApplicant() {
		return isApplicant;
	}

	public void setIsApplicant(boolean isApplicant) {
		this.isApplicant = isApplicant;
	}

	public NodeConf getNodeConf() {
		return nodeConf;
	}

	public void setNodeConf(NodeConf nodeConf) {
		this.nodeConf = nodeConf;
	}

	public Map<String, Object> getItemMap() {
		return itemMap;
	}

	public void setItemMap(Map<String, Object> itemMap) {
		this.itemMap = itemMap;
	}

	public Map<String, Object> getRelatedDataMap() {
		return relatedDataMap;
	}

	public void setRelatedDataMap(String key, Object value) {
		relatedDataMap.put(key, value);
	}
}
