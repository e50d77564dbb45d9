// Stand-in for the platform: replaces the platform's business facade: calls the method ctx.getMethodName() of the Spring bean of type ctx.getServiceClass().
package com.valvotor.wf.service;

import com.valvotor.itc.chita.webservice.IBusinessFacade;
import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.bean.ResultContext;

import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class BizFacade implements IBizFacade, IBusinessFacade {
	@Autowired
	ApplicationContext applicationContext;

	@Override
	public ResultContext execute(RequestContext ctx) throws Exception {
		Object bean = applicationContext.getBean(ctx.getServiceClass());
		try {
			return (ResultContext) bean.getClass().getMethod(ctx.getMethodName(), RequestContext.class).invoke(bean, ctx);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}
}
