/*
 * Contract for choosing participant users: given selection criteria, return the matching
 * SecureUser list.
 */
package com.valvotor.workflow.interfaces;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.workflow.bean.SelectUserInfo;

import java.util.List;

/**
 * 参与者选人接口类
 *
 */
public interface SelectUserInterface {
	public List<SecureUser> selectUsers(SelectUserInfo selectUserInfo);
}
