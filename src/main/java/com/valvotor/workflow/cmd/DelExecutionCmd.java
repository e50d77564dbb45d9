/*
 * Activiti command that finds one execution by id in the current command context, detaches it and
 * removes it, returning no comment.
 */
package com.valvotor.workflow.cmd;

import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.task.Comment;
import org.apache.log4j.Logger;

public class DelExecutionCmd implements Command<Comment> {
  private Logger log = Logger.getLogger(DelExecutionCmd.class);
  protected String executionId;
	public DelExecutionCmd(String executionId) {
	  this.executionId = executionId;
  }
	@Override
  public Comment execute(CommandContext commandcontext) {
		log.info("delete execution. executionId is " + executionId);
    // The lookup result is used without a check, so an unknown id ends in a NullPointerException.
    ExecutionEntity executionEntity = Context.getCommandContext().getExecutionEntityManager().findExecutionById(executionId);
    // Clears the activity and the parent link before remove() is called on the execution.
    executionEntity.setActivity(null);
    executionEntity.setParentId(null);
    executionEntity.remove();
    log.info("delete execution success. ");
	  return null;
  }

}
