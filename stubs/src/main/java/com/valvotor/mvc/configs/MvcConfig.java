// Stand-in for the platform: replaces the platform's MVC settings: the run mode is runMode in config.properties.
package com.valvotor.mvc.configs;

import com.valvotor.itc.code.RuntimeEnvironment_Mode;
import com.valvotor.itc.util.ApplicationConfig;

public class MvcConfig {
	public static RuntimeEnvironment_Mode getCurRunMode() {
		return RuntimeEnvironment_Mode.valueOf(ApplicationConfig.getConfig("runMode"));
	}
}
