// Stand-in for the platform: replaces the platform's application settings (config.properties).
package com.valvotor.itc.util;

import java.util.Properties;

public class ApplicationConfig {
	private static final Properties CONFIG = PropertiesUtils.getProperties("config.properties");

	public static String getConfig(String key) {
		return CONFIG.getProperty(key);
	}
}
