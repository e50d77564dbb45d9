// Stand-in for the platform: replaces the platform's process participant.
package com.valvotor.itc.chita.bean;

public class Participant {
	private String typeCode;
	private String id;
	private String name;

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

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
}
