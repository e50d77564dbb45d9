// Stand-in for the platform: replaces the platform's signed-in user scope.
package com.valvotor.mvc.bean.userinfo;

import com.valvotor.itc.dto.sec.SecureUser;

public interface UserInfoScope extends UserInfo {
	String getUserId();

	String getSiteId();

	/** a parameter of the current request */
	String getParam(String paramName);

	SecureUser getSecureUser();
}
