// Stand-in for the platform: replaces the platform's security maintenance manager.
package com.valvotor.itc.manager.sec;

import com.valvotor.itc.dto.sec.SecureUser;

public interface ISecurityMaintenanceManager {
	SecureUser retrieveUserById(String userId);
}
