// Stand-in for the platform: replaces the platform's organization DTO.
package com.valvotor.itc.dto.sec;

public class Organization {
	private String code;

	public Organization(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
