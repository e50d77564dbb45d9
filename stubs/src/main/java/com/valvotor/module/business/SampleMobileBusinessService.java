// Stand-in for a business module (a caller of this library): the sample module's service that completes its form's current task from the mobile app.
package com.valvotor.module.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.mvc.bean.WFBean;
import com.valvotor.workflow.service.WorkflowService;
import com.valvotor.workflow.service.core.MobileBusinessInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sampleBusinessService")
public class SampleMobileBusinessService implements MobileBusinessInterface {
	@Autowired
	WorkflowService workflowService;

	@Override
	public WFBean execute(WFBean wfBean, SecureUser currentUser) {
		try {
			for (Object formData : wfBean.getItemMap().values()) {
				JSONArray rows = JSON.parseArray((String) formData);
				if (!rows.isEmpty() && rows.getJSONObject(0).containsKey("processInstId")) {
					wfBean.setProcessInstId(rows.getJSONObject(0).getString("processInstId"));
				}
			}
			workflowService.queryProcessDetail(wfBean, currentUser);
			if (!workflowService.executeWorkItem(wfBean, currentUser)) {
				throw new IllegalStateException("work item refused for " + currentUser.getId());
			}
			return wfBean;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
