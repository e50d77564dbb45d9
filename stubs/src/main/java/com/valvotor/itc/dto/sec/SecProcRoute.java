// Stand-in for the platform: replaces the platform's process route DTO (only its visibility types are used).
package com.valvotor.itc.dto.sec;

public class SecProcRoute {
	public enum VisibleType {
		V_USER, V_SITE, V_DEPT
	}
}
