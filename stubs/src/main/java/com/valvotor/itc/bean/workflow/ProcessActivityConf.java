// Stand-in for the platform: replaces the platform's node settings (table wf_node_conf).
package com.valvotor.itc.bean.workflow;

public class ProcessActivityConf {
	private String mutiselect;

	public String getMutiselect() {
		return mutiselect;
	}

	public void setMutiselect(String mutiselect) {
		this.mutiselect = mutiselect;
	}
}
