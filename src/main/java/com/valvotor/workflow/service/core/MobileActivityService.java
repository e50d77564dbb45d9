/*
 * Declares the hooks the engine calls on an integration: commit and fix-up steps returning maps,
 * loading and updating a WFBean, and a step before rollback. AbstMobileActivityService supplies
 * empty defaults for all five.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

import java.util.Map;

/**
 * 引擎下移动端需要集成的接口
 */

public interface MobileActivityService {

    Map<String,Object> mobileCommit(WFBean wfBean, SecureUser secureUser) throws Exception;


    WFBean queryDetailWithItem(String busId,String siteid) throws Exception;

    void updateWithItem(WFBean wfBean, SecureUser secureUser) throws Exception;

    void beforeRollback(WFBean wfBean, SecureUser secureUser) throws Exception;

    Map<String,Object> fixMobileData(WFBean wfBean, SecureUser secureUser) throws Exception;
}
