// Stand-in for the platform: replaces the platform's sign-in service (a plain stand-in): ?signIn=<userId> signs a directory user in for the session; requests without one get 401.
package com.valvotor.mvc.handler;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.manager.sec.SecurityDirectory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.support.WebApplicationContextUtils;

public class SignInFilter implements Filter {
	private static final String SESSION_USER = "signedInUserId";

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpSession session = req.getSession();
		if (req.getParameter("signIn") != null) {
			session.setAttribute(SESSION_USER, req.getParameter("signIn"));
		}
		String userId = (String) session.getAttribute(SESSION_USER);
		SecureUser user = userId == null ? null : WebApplicationContextUtils
				.getRequiredWebApplicationContext(req.getServletContext()).getBean(SecurityDirectory.class)
				.retrieveUserById(userId);
		if (user == null) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "sign in with ?signIn=<userId>");
			return;
		}
		ThreadLocalHandler.createNewVarableOweUserInfo(user);
		try {
			chain.doFilter(request, response);
		} finally {
			ThreadLocalHandler.createNewVarableOweUserInfo(null);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
