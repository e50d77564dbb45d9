// Stand-in for the platform: replaces the platform's node settings (table wf_node_conf).
package com.valvotor.workflowconf.service;

import com.valvotor.itc.bean.workflow.ProcessActivityConf;
import com.valvotor.module.service.ModuleWFConfService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ProcessActivityConfService {
	@Autowired
	JdbcTemplate jdbcTemplate;

	public ProcessActivityConf queryListByWfDefKeyAndNodeDefId(String processDefKey, String nodeDefId) {
		List<ProcessActivityConf> confs = jdbcTemplate.query(
				"select mutiselect from wf_node_conf where process_def_key = ? and node_def_key = ?",
				new BeanPropertyRowMapper<ProcessActivityConf>(ProcessActivityConf.class),
				ModuleWFConfService.withoutVersion(processDefKey), nodeDefId);
		return confs.isEmpty() ? null : confs.get(0);
	}
}
