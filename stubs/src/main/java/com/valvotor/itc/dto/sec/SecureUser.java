// Stand-in for the platform: replaces the platform's signed-in user (a directory user, also the request's user scope).
package com.valvotor.itc.dto.sec;

import com.valvotor.mvc.bean.userinfo.UserInfoScope;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SecureUser implements UserInfoScope {
	private String id;
	private String name;
	private String title;
	private String email;
	private String job;
	private String mobile;
	private String currentSite;
	private List<Organization> organizations = new ArrayList<Organization>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCurrentSite() {
		return currentSite;
	}

	public void setCurrentSite(String currentSite) {
		this.currentSite = currentSite;
	}

	public List<Organization> getOrganizations() {
		return organizations;
	}

	@Override
	public String getUserId() {
		return id;
	}

	@Override
	public String getUserName() {
		return name;
	}

	@Override
	public String getSiteId() {
		return currentSite;
	}

	@Override
	public String getParam(String paramName) {
		ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = attrs == null ? null : attrs.getRequest();
		return request == null ? null : request.getParameter(paramName);
	}

	@Override
	public SecureUser getSecureUser() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SecureUser && id != null && id.equals(((SecureUser) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
