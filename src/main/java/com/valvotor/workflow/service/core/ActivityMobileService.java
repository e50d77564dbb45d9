/*
 * Declares two hooks: one builds a WFBean from a business id and a site id, the other updates from
 * a WFBean for the acting user.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

/**
 * 引擎下移动端需要集成的接口
 */

public interface ActivityMobileService {

    WFBean queryDetailWithItem(String busId,String siteid) throws Exception;

    void updateWithItem(WFBean wfBean, SecureUser secureUser) throws Exception;

}
