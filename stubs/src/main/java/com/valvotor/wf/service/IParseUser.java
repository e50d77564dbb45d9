// Stand-in for the platform: replaces the platform's participant formula parser.
package com.valvotor.wf.service;

import com.valvotor.wf.bean.RequestContext;

public interface IParseUser {
	RequestContext getUserRequestContext(String formulaString, long instanceId) throws Exception;
}
