/*
 * Concrete task handler that adds nothing of its own and inherits all behaviour from
 * TaskHandlerBase.
 */
package com.valvotor.workflow.task.impl;

import com.valvotor.workflow.task.TaskHandlerBase;

public class DefaultTaskHandler extends TaskHandlerBase {

}
