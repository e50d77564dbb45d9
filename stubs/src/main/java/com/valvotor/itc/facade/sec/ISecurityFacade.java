// Stand-in for the platform: replaces the platform's security facade (active users by role or group under an organization).
package com.valvotor.itc.facade.sec;

import com.valvotor.itc.dto.sec.SecureUser;

import java.util.List;

public interface ISecurityFacade {
	List<SecureUser> retriveActiveUsersWithSpecificRole(String roleId, String orgId, String queryType);

	List<SecureUser> retriveActiveUsersInOneOrgWithSpecificRole(String roleId, String orgId, String queryType);

	List<SecureUser> retriveActiveUsersWithSpecificGroup(String groupId, String orgId, String queryType);

	List<SecureUser> retriveActiveUsersInOneOrgWithSpecificGroup(String groupId, String orgId, String queryType);
}
