/*
 * String keys for process-instance variables and task properties, plus the values of the
 * dialogtype property that PageController.showAuditJsp compares against to choose the approval or
 * confirmation page.
 */
package com.valvotor.workflow.utils;

public class WorkFlowConstants {
	//流程实例中业务主键常量定义
	public static final String BUSINESS_ID = "businessId";
	//流程实例中父流程业务主键常量定义
	public static final String PARENT_BUSINESS_ID = "parentBusinessId";
	//流程实例中子流程用户ID常量定义
	public static final String SUB_PROCESS_USER_IDS = "subProcessUserIds";
	//流程实例中子流程业务主键常量定义
	public static final String SUB_PROCESS_BUSINESS_IDS = "subProcessBusinessIds";
	//流程实例中子流程地址常量定义
	public static final String SUB_PROCESS_URL = "subProcessUrl";
	
	//流程实例绑定的业务类名
	public static final String BIND_CLASS_NAME = "bindClassName";
	//流程实例绑定的业务类中处理业务逻辑的方法名
	public static final String BIND_CLASS_METHOD = "bindClassMethod";
	//业务类型
	public static final String TYPE_NAME = "typeName";
	//业务名称
	public static final String BUSINESS_NAME = "businessName";
	//流程选人字段
	public static final String BOSS_IDS = "boss_ids";
	
	//当前任务候选人
	public static final String CURRENT_TASK_CANDIDATE_USER = "currentTaskCandidateUser";
	
	//流程属性dialogtype：1：审批对话框，2：确认对话框
	public static final String AUDIT_DIALOG = "1"; //审批对话框
	/**
	 * The values are compared as strings, so the property must hold exactly "1" or "2".
	 */
	public static final String CONFIRM_DIALOG = "2"; //确认对话框
	/**
	 * Used both as the key read from the task element info and as the key written into the JSON
	 * returned by showAuditJsp.
	 */
	public static final String DIALOG_TYPE = "dialogtype"; //对话框类型的属性名
	


}
