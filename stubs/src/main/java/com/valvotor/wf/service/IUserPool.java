// Stand-in for the platform: replaces the platform's participant pool (the formulas pool.by*(...)).
package com.valvotor.wf.service;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.bean.ResultContext;

import java.util.List;

public interface IUserPool {
	ResultContext byUserId(RequestContext requestContext);

	ResultContext byRoleAndOrg(RequestContext requestContext);

	List<SecureUser> byRoleAndOrg(String roleId, String orgId, String queryType);

	ResultContext byGroupAndOrg(RequestContext requestContext);

	List<SecureUser> byGroupAndOrg(String groupId, String orgId, String queryType);

	ResultContext byRole(RequestContext requestContext);

	ResultContext byRoleSite(RequestContext requestContext);

	ResultContext byOrg(RequestContext requestContext);

	ResultContext byGroup(RequestContext requestContext);

	ResultContext byLoginUser(RequestContext requestContext);

	ResultContext bySource(RequestContext requestContext) throws Exception;

	ResultContext bySourceExcept(RequestContext requestContext) throws Exception;

	ResultContext byHistroicAssignee(RequestContext requestContext) throws Exception;

	ResultContext byHistroicOrgAndRole(RequestContext requestContext) throws Exception;

	ResultContext byHistroicOrgAndGroup(RequestContext requestContext) throws Exception;

	ResultContext byVariable(RequestContext requestContext) throws Exception;

	ResultContext byInterface(RequestContext requestContext) throws Exception;
}
