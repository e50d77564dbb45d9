/*
 * Checks a process definition key against a naming scheme and a version rule. The key needs three
 * lowercase segments each ending in an underscore, then v and three digits. A version above 1 is
 * valid only if the repository already holds a definition with the same prefix and the previous
 * version, so versions cannot be skipped.
 */
package com.valvotor.workflow.process;

import java.util.Arrays;
import java.util.List;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProcessDefKeyValidation {
	@Autowired
	ProcessEngine processEngine;
	public enum Result{
		VersionError, Valid, UnknownError, VersionSkipped, FormatError
	}
	
	public Result  validate(String processDefKey){
		try{
			// For example abc_d1_e_v002 matches, while Abc_d1_e_v2 fails on the capital letter and
			// on the short version.
			if(!processDefKey.matches("^([a-z][0-9a-z]*_){3}v\\d\\d\\d$")){
				return Result.FormatError;
			}
			String[] parts = processDefKey.split("_");
			int num = parts.length;
			String last = parts[num-1];
			// The last part looks like v002, so dropping the v and parsing in base 10 gives 2.
			int version = Integer.parseInt(last.substring(1), 10);
			if(version == 0){
				return Result.VersionError;
			}
			if( version == 1 ) {
				return Result.Valid;
			}
			int preVersion = version - 1;
			// For abc_d1_e_v002 this rebuilds abc_d1_e_v001, padding the number to three digits.
			String preDefKey = new StringBuilder()
				.append(StringUtils.join(Arrays.copyOfRange(parts, 0, num - 1),"_"))
				.append("_v")
				.append(String.format("%03d", preVersion)).toString();
			List<ProcessDefinition> rs = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionKey(preDefKey).list();
			if(!rs.isEmpty()){
				return Result.Valid;
			}else{
				return Result.VersionSkipped;
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
		return Result.UnknownError;
	}
}
