// Stand-in for the platform: replaces the platform's user info.
package com.valvotor.mvc.bean.userinfo;

public interface UserInfo {
	String getUserName();
}
