// Stand-in for the platform: replaces the platform's MVC service (signed-in user, user lookup, beans, JSON views, request attributes).
package com.valvotor.mvc.service;

import com.valvotor.itc.manager.sec.SecurityDirectory;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.mvc.handler.ThreadLocalHandler;
import com.valvotor.mvc.view.ModelAndViewAjax;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service
public class ItcMvcService {
	@Autowired
	SecurityDirectory directory;
	@Autowired
	ApplicationContext applicationContext;

	/** the user the current request or thread runs as */
	public UserInfoScope getUserInfoScopeDatas() {
		return (UserInfoScope) ThreadLocalHandler.getUserInfo();
	}

	public UserInfo getUserInfo(String userId, String siteId) {
		return directory.retriveUserById(userId, siteId);
	}

	public UserInfo getUserInfoById(String userId) {
		return directory.retrieveUserById(userId);
	}

	public <T> T getBeans(Class<T> type) {
		return applicationContext.getBean(type);
	}

	/** the named bean, or null when there is none */
	public <T> T getBeans(String name, Class<T> type) {
		return applicationContext.containsBean(name) ? applicationContext.getBean(name, type) : null;
	}

	public ModelAndViewAjax jsons(Object obj) {
		return new ModelAndViewAjax(obj);
	}

	/** keeps the value for the current request */
	public void setLocalAttribute(String name, Object value) {
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if (attrs != null) {
			attrs.setAttribute(name, value, RequestAttributes.SCOPE_REQUEST);
		}
	}
}
