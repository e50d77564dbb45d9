/*
 * Turns a user-selection formula such as P.byRoleAndOrg(R1, #orgVar) into a RequestContext aimed
 * at ActivityUserPool. The text between the first dot and the first opening parenthesis becomes
 * the method name. Each comma-separated argument becomes param1, param2 and so on. Arguments
 * starting with # are read as process variables of the given instance through WorkflowService; all
 * others are passed as literal strings.
 */
package com.valvotor.workflow.service.core;

import com.valvotor.wf.bean.RequestContext;
import com.valvotor.wf.service.IParseUser;
import com.valvotor.workflow.service.WorkflowService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityParseUser implements IParseUser {

    @Autowired
    WorkflowService workflowService;

    @Override
    public RequestContext getUserRequestContext(String formulaString, long instanceId) throws Exception {
        if(StringUtils.isBlank(formulaString)){
            return null;
        }
        // Requires both a dot and an opening parenthesis; without them indexOf returns -1 and
        // substring throws.
        String methodName = formulaString.substring(formulaString.indexOf(".") + 1, formulaString.indexOf("("));
        RequestContext requestContext = new RequestContext();
        requestContext.setMethodName(methodName);
        requestContext.setServiceClass(ActivityUserPool.class);
        String paramString = formulaString.substring(formulaString.indexOf("(") + 1, formulaString.indexOf(")"));
        // Blank argument text gives no parameters, and whitespace around commas is dropped, so " a
        // , #b " yields a and #b.
        String params[] = StringUtils.isBlank(paramString) ? new String[0] : paramString.trim().split("\\s*,\\s*");
        int i = 1;
        for(String paramStr : params){
            if(!paramStr.startsWith("#")){
                requestContext.addParameter("param"+i,paramStr);
            }else{
                // "#name" refers to a process variable
                String paramName = paramStr.replace("#","");
                requestContext.addParameter("param" + i,workflowService.getVariable(String.valueOf(instanceId), paramName));
            }
            i ++;
        }
        return requestContext;
    }
}
