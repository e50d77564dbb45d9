/*
 * Gives no-op defaults for every MobileActivityService method, so subclasses override only what
 * they need. Map- and WFBean-returning methods return null, and void methods do nothing.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;

import java.util.Map;

public abstract class AbstMobileActivityService implements MobileActivityService{

    @Override
    public Map<String, Object> mobileCommit(WFBean wfBean, SecureUser secureUser) throws Exception {
        // Callers get null rather than an empty map unless a subclass overrides this.
        return null;
    }

    @Override
    public WFBean queryDetailWithItem(String id,String siteid) throws Exception{
        return null;
    }

    @Override
    public void updateWithItem(WFBean wfBean, SecureUser secureUser) throws Exception{

    }

    @Override
    public void beforeRollback(WFBean wfBean, SecureUser secureUser) throws Exception{

    }

    @Override
    public Map<String, Object> fixMobileData(WFBean wfBean, SecureUser secureUser) throws Exception {
        return null;
    }
}
