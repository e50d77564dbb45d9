/*
 * Reads TIMSS_URL from config.properties once at class loading into a public static field.
 * getTimssUrl rereads the file on each call.
 */
package com.valvotor.workflow.utils;

import com.valvotor.itc.util.PropertiesUtils;

import java.util.Properties;

public class TimssUrlUtils {
	public static String TIMS_URL = null;
	static{
		TIMS_URL = getTimssUrl();
	}
	public static String getTimssUrl() {
		Properties properties = PropertiesUtils.getProperties("config.properties");
		return properties.getProperty("TIMSS_URL");
	}
}
