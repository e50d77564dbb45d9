/*
 * Adds one hook to ActivityMobileService, beforeRollbace, taking the request bean and the acting
 * user.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

public interface ActivityMobileExtendService extends ActivityMobileService {
    void beforeRollbace(WFBean wfBean, SecureUser secureUser) throws Exception;
}
