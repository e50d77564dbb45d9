// Stand-in for the platform: replaces the configuration store (table sup_configuration) and the SMS/mail sender, which only logs each notification (table sup_notification and the log) and sends nothing.
package com.valvotor.itc.manager.support;

import com.valvotor.itc.code.NotificationType;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.dto.support.Configuration;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class SupportManager implements IConfigurationManager, INotificationManager {
	private static final Logger log = Logger.getLogger(SupportManager.class);
	@Autowired
	JdbcTemplate jdbcTemplate;

	@Override
	public List<Configuration> query(Configuration example, Object page) {
		return jdbcTemplate.query("select conf, val from sup_configuration where conf = ?",
				new RowMapper<Configuration>() {
					@Override
					public Configuration mapRow(ResultSet r, int i) throws SQLException {
						Configuration c = new Configuration();
						c.setConf(r.getString("conf"));
						c.setVal(r.getString("val"));
						return c;
					}
				}, example.getConf());
	}

	@Override
	public void update(Configuration c, SecureUser user) {
		jdbcTemplate.update("merge into sup_configuration(conf, val, site_id, desp, updated_by, update_time) key(conf) values(?,?,?,?,?,?)",
				c.getConf(), c.getVal(), c.getSiteId(), c.getDesp(), c.getUpdatedBy() != null ? c.getUpdatedBy() : user.getId(),
				c.getUpdateTime() != null ? c.getUpdateTime() : new Date());
	}

	@Override
	public void notify(String[] to, NotificationType type, String subject, String content) {
		log.info("notification " + type + " to " + Arrays.toString(to) + ": " + subject + " / " + content);
		jdbcTemplate.update("insert into sup_notification(recipients, type, subject, content, created) values(?,?,?,?,?)",
				Arrays.toString(to), type.name(), subject, content, new Date());
	}
}
