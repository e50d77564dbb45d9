package com.valvotor.workflow.service.mutiInstance;

import com.valvotor.mvc.bean.userinfo.UserInfoScope;
import com.valvotor.workflow.bean.TaskParam;

/**
 * @Description 会签/或签审批接口</br>
 */
public interface MutiInstanceService {
	
	/**
	 * 会签/或签同意
	 * @param taskParam
	 */
	boolean agree(TaskParam taskParam,UserInfoScope scope);
	
	/**
	 * 会签/或签不同意
	 * @param taskParam
	 */
	boolean disagree(TaskParam taskParam,UserInfoScope scope);
	
}
