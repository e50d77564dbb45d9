// Stand-in for the platform: replaces the platform's node settings of modules (table wf_node_conf, keyed by process key without its _vNNN version).
package com.valvotor.module.service;

import com.valvotor.mvc.bean.workflow.NodeConf;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ModuleWFConfService {
	@Autowired
	JdbcTemplate jdbcTemplate;

	/** the node's settings, or null when it has none */
	public NodeConf queryByNodeDefKey(String processDefKey, String nodeDefKey, Object site) {
		List<NodeConf> confs = jdbcTemplate.query("select node_def_key, node_name, position, check_all, mutiselect, read_only"
				+ " from wf_node_conf where process_def_key = ? and node_def_key = ?",
				new BeanPropertyRowMapper<NodeConf>(NodeConf.class), withoutVersion(processDefKey), nodeDefKey);
		return confs.isEmpty() ? null : confs.get(0);
	}

	public static String withoutVersion(String processDefKey) {
		return processDefKey == null ? null : processDefKey.replaceAll("_v\\d{3}$", "");
	}
}
