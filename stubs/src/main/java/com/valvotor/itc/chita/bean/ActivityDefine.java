// Stand-in for the platform: replaces the platform's activity definition.
package com.valvotor.itc.chita.bean;

import java.util.ArrayList;
import java.util.List;

public class ActivityDefine {
	private String id;
	private String name;
	private List<Participant> participants = new ArrayList<Participant>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Participant> getParticipants() {
		return participants;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}
}
