// Stand-in for the platform: replaces the platform's application settings (config.properties).
package com.valvotor.itc.util;

public class ApplicationConfig {
	public static String getConfig(String key) {
		return PropertiesUtils.getProperties("config.properties").getProperty(key);
	}
}
