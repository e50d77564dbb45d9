// Stand-in for the platform: replaces the platform's node settings of a module (table wf_node_conf).
package com.valvotor.mvc.bean.workflow;

public class NodeConf {
	private String nodeDefKey;
	private String nodeName;
	private String position;
	private String checkAll;
	private String mutiselect;
	private String readOnly;

	public String getNodeDefKey() {
		return nodeDefKey;
	}

	public void setNodeDefKey(String nodeDefKey) {
		this.nodeDefKey = nodeDefKey;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getCheckAll() {
		return checkAll;
	}

	public void setCheckAll(String checkAll) {
		this.checkAll = checkAll;
	}

	public String getMutiselect() {
		return mutiselect;
	}

	public void setMutiselect(String mutiselect) {
		this.mutiselect = mutiselect;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}
}
