// Stand-in for the platform: replaces the platform's configuration manager.
package com.valvotor.itc.manager.support;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.dto.support.Configuration;

import java.util.List;

public interface IConfigurationManager {
	/** the entries named as the example's conf */
	List<Configuration> query(Configuration example, Object page);

	/** inserts or updates the entry */
	void update(Configuration configuration, SecureUser user);
}
