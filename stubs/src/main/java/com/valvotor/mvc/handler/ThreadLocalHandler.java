// Stand-in for the platform: replaces the platform's per-thread user holder.
package com.valvotor.mvc.handler;

import com.valvotor.mvc.bean.userinfo.UserInfo;

public class ThreadLocalHandler {
	private static final ThreadLocal<UserInfo> USER = new ThreadLocal<UserInfo>();

	public static void createNewVarableOweUserInfo(UserInfo userInfo) {
		USER.set(userInfo);
	}

	public static UserInfo getUserInfo() {
		return USER.get();
	}
}
