// Stand-in for the platform: replaces the platform's form configuration: forms per module and site (table wf_form) and modules (table wf_process_module).
package com.valvotor.formconf.service;

import com.valvotor.itc.bean.workflow.Form;
import com.valvotor.mvc.bean.module.WfProcessModule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class FormService implements IWfProcessModuleManager {
	@Autowired
	JdbcTemplate jdbcTemplate;

	public List<Form> selectByModuleAndSiteid(String moduleId, String siteid) {
		return jdbcTemplate.query("select parent_id, form_code from wf_form where module_id = ? and site_id = ? order by form_code",
				new BeanPropertyRowMapper<Form>(Form.class), moduleId, siteid);
	}

	@Override
	public WfProcessModule queryDetail(String moduleId, String siteid) {
		List<WfProcessModule> modules = jdbcTemplate.query(
				"select service_name, process_def_key from wf_process_module where module_id = ? and site_id = ?",
				new BeanPropertyRowMapper<WfProcessModule>(WfProcessModule.class), moduleId, siteid);
		return modules.isEmpty() ? null : modules.get(0);
	}
}
