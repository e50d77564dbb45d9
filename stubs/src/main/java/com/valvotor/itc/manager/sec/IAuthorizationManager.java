// Stand-in for the platform: replaces the platform's authorization manager (user directory queries).
package com.valvotor.itc.manager.sec;

import com.valvotor.itc.dto.sec.SecureUser;

import java.util.List;

public interface IAuthorizationManager {
	/** the user seen from the given site (his own site when null); null when unknown */
	SecureUser retriveUserById(String userId, String siteId);

	List<SecureUser> retriveUsersWithSpecificRole(String roleId, String orgId, boolean includeSubOrgs, boolean activeOnly);

	List<SecureUser> retriveUsersWithSpecificRoleAndSite(String roleId, String siteId);

	List<SecureUser> retriveActiveUsersOfGivenOrg(String orgId, boolean includeSubOrgs);

	List<SecureUser> retriveUsersWithSpecificGroup(String groupId, String orgId, boolean includeSubOrgs, boolean activeOnly);
}
