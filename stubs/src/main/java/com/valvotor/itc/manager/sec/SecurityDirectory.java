// Stand-in for the platform: replaces the platform's security directory with queries over the sec_* tables of stubs-schema.sql.
package com.valvotor.itc.manager.sec;

import com.valvotor.itc.dto.sec.Organization;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.facade.sec.ISecurityFacade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class SecurityDirectory implements IAuthorizationManager, ISecurityMaintenanceManager, ISecurityFacade {
	private static final String USER_SQL = "select distinct u.* from sec_user u ";

	@Autowired
	JdbcTemplate jdbcTemplate;

	@Override
	public SecureUser retriveUserById(String userId, String siteId) {
		List<SecureUser> users = query("where u.user_id = ?", false, siteId, userId);
		return users.isEmpty() ? null : users.get(0);
	}

	@Override
	public SecureUser retrieveUserById(String userId) {
		return retriveUserById(userId, null);
	}

	@Override
	public List<SecureUser> retriveUsersWithSpecificRole(String roleId, String orgId, boolean includeSubOrgs, boolean activeOnly) {
		return members("sec_user_role", "role_id", roleId, orgId, includeSubOrgs, activeOnly);
	}

	@Override
	public List<SecureUser> retriveUsersWithSpecificRoleAndSite(String roleId, String siteId) {
		return query("join sec_user_role m on m.user_id = u.user_id where m.role_id = ? and u.site_id = ?", true, siteId,
				roleId, siteId);
	}

	@Override
	public List<SecureUser> retriveActiveUsersOfGivenOrg(String orgId, boolean includeSubOrgs) {
		return query("join sec_user_org o on o.user_id = u.user_id where o.org_code in (" + orgs(orgId, includeSubOrgs) + ")",
				true, null);
	}

	@Override
	public List<SecureUser> retriveUsersWithSpecificGroup(String groupId, String orgId, boolean includeSubOrgs, boolean activeOnly) {
		return members("sec_user_group", "group_id", groupId, orgId, includeSubOrgs, activeOnly);
	}

	@Override
	public List<SecureUser> retriveActiveUsersWithSpecificRole(String roleId, String orgId, String queryType) {
		return members("sec_user_role", "role_id", roleId, orgId, true, true);
	}

	@Override
	public List<SecureUser> retriveActiveUsersInOneOrgWithSpecificRole(String roleId, String orgId, String queryType) {
		return members("sec_user_role", "role_id", roleId, orgId, false, true);
	}

	@Override
	public List<SecureUser> retriveActiveUsersWithSpecificGroup(String groupId, String orgId, String queryType) {
		return members("sec_user_group", "group_id", groupId, orgId, true, true);
	}

	@Override
	public List<SecureUser> retriveActiveUsersInOneOrgWithSpecificGroup(String groupId, String orgId, String queryType) {
		return members("sec_user_group", "group_id", groupId, orgId, false, true);
	}

	/** members of a role or group, within an organization (and its sub-organizations) when orgId is given */
	private List<SecureUser> members(String table, String column, String id, String orgId, boolean includeSubOrgs,
			boolean activeOnly) {
		String where = "join " + table + " m on m.user_id = u.user_id ";
		if (orgId != null) {
			where += "join sec_user_org o on o.user_id = u.user_id and o.org_code in (" + orgs(orgId, includeSubOrgs) + ") ";
		}
		return query(where + "where m." + column + " = ?", activeOnly, null, id);
	}

	/** the organization codes, quoted for an in-list: the organization and, when asked, all below it */
	private String orgs(String orgId, boolean includeSubOrgs) {
		List<String> codes = new ArrayList<String>(Collections.singletonList(orgId));
		for (int i = 0; includeSubOrgs && i < codes.size(); i++) {
			codes.addAll(jdbcTemplate.queryForList("select org_code from sec_organization where parent_code = ?",
					String.class, codes.get(i)));
		}
		StringBuilder sb = new StringBuilder();
		for (String code : codes) {
			sb.append(sb.length() == 0 ? "" : ",").append("'").append(code.replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	private List<SecureUser> query(String where, boolean activeOnly, final String siteId, Object... args) {
		String sql = USER_SQL + where + (activeOnly ? " and u.active = 'Y'" : "") + " order by u.user_id";
		return jdbcTemplate.query(sql, new RowMapper<SecureUser>() {
			@Override
			public SecureUser mapRow(ResultSet r, int i) throws SQLException {
				SecureUser u = new SecureUser();
				u.setId(r.getString("user_id"));
				u.setName(r.getString("name"));
				u.setTitle(r.getString("title"));
				u.setEmail(r.getString("email"));
				u.setJob(r.getString("job"));
				u.setMobile(r.getString("mobile"));
				u.setCurrentSite(siteId != null ? siteId : r.getString("site_id"));
				for (String code : jdbcTemplate.queryForList("select org_code from sec_user_org where user_id = ? order by org_code",
						String.class, u.getId())) {
					u.getOrganizations().add(new Organization(code));
				}
				return u;
			}
		}, args);
	}
}
