/*
 * Declares one operation that turns a WFBean into another for a given user.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

public interface MobileBusinessInterface {
	public WFBean execute(WFBean wfBean, SecureUser currentUser);
}
