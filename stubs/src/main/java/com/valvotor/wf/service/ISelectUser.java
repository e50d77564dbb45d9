// Stand-in for the platform: replaces the platform's user selection interface that business modules implement.
package com.valvotor.wf.service;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.workflow.bean.SelectUserInfo;

import java.util.List;

public interface ISelectUser {
	List<SecureUser> selectUser(SelectUserInfo selectUserInfo);
}
