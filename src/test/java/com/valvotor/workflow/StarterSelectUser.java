/*
 * Picks the starter of a process instance as the user for a step. It reads the instance's
 * __starter__ variable from the engine and looks that id up through the authorization manager
 * carried in the SelectUserInfo. selectUser only delegates, so both interfaces give the same
 * one-element answer.
 */
package com.valvotor.workflow;

import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.wf.service.ISelectUser;
import com.valvotor.workflow.bean.SelectUserInfo;
import com.valvotor.workflow.interfaces.SelectUserInterface;

import java.util.Collections;
import java.util.List;

import org.activiti.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** A business module's user selection, named in byInterface: the starter of the instance. */
@Component("starterSelectUser")
public class StarterSelectUser implements SelectUserInterface, ISelectUser {
	@Autowired
	RuntimeService runtimeService;

	@Override
	public List<SecureUser> selectUsers(SelectUserInfo info) {
		String starter = (String) runtimeService.getVariable(info.getProcInstId(), "__starter__");
		// A null site asks for the user as seen from his own site; singletonList accepts null, so
		// an unknown starter gives a list holding null.
		return Collections.singletonList(info.getAuthorizationManager().retriveUserById(starter, null));
	}

	@Override
	public List<SecureUser> selectUser(SelectUserInfo info) {
		return selectUsers(info);
	}
}
