// Stand-in for the platform: replaces the platform's properties loader (reads a file from the classpath).
package com.valvotor.itc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesUtils {
	public static Properties getProperties(String name) {
		Properties properties = new Properties();
		try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(name)) {
			if (in != null) {
				properties.load(new InputStreamReader(in, "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
		return properties;
	}
}
