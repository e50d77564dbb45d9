// Stand-in for the platform: replaces the platform's business facade.
package com.valvotor.wf.service;

import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.bean.ResultContext;

public interface IBizFacade {
	ResultContext execute(RequestContext requestContext) throws Exception;
}
