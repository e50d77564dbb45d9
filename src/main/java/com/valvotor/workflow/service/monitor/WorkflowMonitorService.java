/*
 * Moves a heartbeat process through the workflow engine on each timer tick. It loads configuration
 * on first use, starts a monitor instance if no id is known, and otherwise moves the active task
 * forward or back. It then increments the shared counter that the watchdog watches. Results are
 * reported through SendMessageByRule, which only notifies on a change of state. The instance id is
 * saved to configuration so that a reload picks up the same instance.
 */
package com.valvotor.workflow.service.monitor;

import com.valvotor.homepage.bean.HomepageWorkTask;
import com.valvotor.homepage.service.HomepageService;
import com.valvotor.itc.dto.sec.SecureUser;
import com.valvotor.itc.dto.support.Configuration;
import com.valvotor.itc.manager.support.IConfigurationManager;
import com.valvotor.mvc.bean.userinfo.UserInfo;
import com.valvotor.mvc.handler.ThreadLocalHandler;
import com.valvotor.mvc.service.ItcMvcService;
import com.valvotor.workflow.service.ProcessInstService;
import com.valvotor.workflow.service.WorkflowService;

import java.util.Date;
import java.util.List;

import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkflowMonitorService {
	@Autowired
	FlowStatusForMonitor flowStatusForMonitor;

	@Autowired
	MonitorFlowConstruction monitorFlowConstruction;

	@Autowired
	FlowWatchDogStatus flowWatchDogStatus;

	@Autowired
	WorkflowService workflowService;

	@Autowired
	SendMessageByRule sendMessageByRule;

	@Autowired
	HomepageService homepageService;

	@Autowired
	ItcMvcService itcMvcService;

	@Autowired
	ProcessInstService processInstService;

	/**
	 * These are the configuration keys that loadProperties reads; processIdRecp is also written
	 * back after a successful start.
	 */
	private final static String s_SmsSendRecp = "framework_heartRateERRSendSms";
	private final static String s_MailSendRecp = "framework_heartRateERRSendEmail";
	private final static String canSendMessageRecp = "monitor_canSendMessage";
	private final static String processIdRecp = "monitor_processId";

	private final static org.apache.log4j.Logger log = Logger.getLogger(WorkflowMonitorService.class);
	private final static String USER = "890124";

	/**
	 * This is the scheduled entry point; any exception that gets this far is logged and not
	 * rethrown.
	 */
	public void runWorkflow() {
		try {
			// 判断是否可以运行
			if (!flowStatusForMonitor.isStop()) {
				// 如果是初次进入配置，则加载配置
				if (!this.flowStatusForMonitor.isLoadProperties()) {
					this.loadProperties();
				}
				// 判断流程是否运行
				if (this.flowStatusForMonitor.isFlowStarted()) {
					// 已经启动，则自动流转
					excuteWorkflow();
				} else {
					// 流程未运行，则自动启动
					startWorkflowAndLog();
				}
				// The counter is incremented even when excuteWorkflow or startWorkflowAndLog
				// caught their own errors, so the watchdog detects a dead timer and not a failing
				// flow; an exception from loadProperties skips the increment.
				this.flowStatusForMonitor.addRunningTime();

			}
		} catch (Exception e) {
			log.error("流程监控定时器执行出现异常错误", e);
		}
	}

	private void excuteWorkflow() {
		// 获取流程id
		String processInstId = this.flowStatusForMonitor.getProcessInstId();

		log.info("开始流转监控的流程:" + processInstId);

		// restart clears loadProperties and leaves the id blank, so the next tick reloads
		// configuration and starts a new instance if the id is still blank.
		if (StringUtils.isBlank(processInstId)) {
			log.error("执行时没有找到流程id");
			sendMessageByRule.sendMessage("执行时流程id为空,请查看日志排错,监控程序将在下个时间点尝试重启");
			// 重启流程监控
			this.flowStatusForMonitor.restart();
			return;
		}
		try {

			UserInfo userinfo = itcMvcService.getUserInfo(USER, "ITC");
			ThreadLocalHandler.createNewVarableOweUserInfo(userinfo);

			List<Task> task = workflowService.getActiveTasks(processInstId);

			// Only the first active task is acted on; an empty list skips the move but still
			// counts as a success.
			if (task != null && !task.isEmpty()) {
				Task currentTask = task.get(0);
				// 如果是第一步，则到第二步
				if (this.monitorFlowConstruction.getFirstTaskKey().equals(currentTask.getTaskDefinitionKey())) {
					this.commitToSecond(processInstId, currentTask.getId());
				} else {
					// Any task not at the first key, including the second step, is rolled back to
					// the first key, so consecutive ticks toggle between the two steps.
					this.rollbackToFirst(processInstId, currentTask.getId());
				}
			}

			// 说明跑成功了
			sendMessageByRule.sendRestoreMessageByRule(flowStatusForMonitor);
			log.info("流程运行正常");
			// 将变量删除
			processInstService.deleteVariable(processInstId);
			log.info("成功删除监控流程的变量数据.");

		} catch (Exception e) {
			log.error("监控流程程序是出错", e);
			// A failure only changes the status flag; the instance id is kept, so the next tick
			// retries the same instance.
			sendMessageByRule.sendErrorMessageByRule(flowStatusForMonitor);
		}
	}

	private void rollbackToFirst(String processInstId, String id)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		this.workflowService.rollback(processInstId, monitorFlowConstruction.getFirstTaskKey(), "回退", USER, USER, USER);
	}

	private void commitToSecond(String processInstId, String taskId) {
		this.workflowService.complete(taskId, USER, USER, null, "提交", false);

	}

	private void startWorkflowAndLog() {
		log.info("准备启动流程");

		try {
			// 启动监控流程
			String processInstId = startWorkflow();
			// The id is stored before the home page task and the configuration write. If either of
			// those fails, later ticks still drive this instance, but its id is not saved for
			// reloads.
			this.flowStatusForMonitor.setFlowStart(true);
			this.flowStatusForMonitor.setProcessInstId(processInstId);
			// 创建首页待办
			this.createHomePageTask(processInstId);

			// 如果启动成功，则更新流程id配置
			this.writePropertyWithProcessInstId(processInstId);
			log.info("流程启动成功，流程id为" + processInstId);
		} catch (Exception e) {
			log.error("监控流程启动失败", e);
			sendMessageByRule.sendMessage("监控流程启动失败");
			return;
		}
	}

	/**
	 * Creates a home page work item that points at the new instance, named with the current time
	 * so that each start can be told apart.
	 */
	private void createHomePageTask(String processInstId)
			throws InstantiationException, IllegalAccessException, NoSuchFieldException {

		UserInfo userinfo = itcMvcService.getUserInfo(USER, "ITC");
		ThreadLocalHandler.createNewVarableOweUserInfo(userinfo);

		HomepageWorkTask homepageWorkTask = new HomepageWorkTask();

		homepageWorkTask.setFlow(processInstId);
		homepageWorkTask.setName("监控流程" + new Date());
		homepageWorkTask.setProcessInstId(processInstId);
		homepageWorkTask.setStatusName("启动");
		homepageWorkTask.setTypeName("监控流程");
		homepageWorkTask.setUrl("");

		homepageService.create(homepageWorkTask, userinfo);
	}

	/**
	 * Calls update on the configuration manager for the process id entry, so that loadProperties
	 * can resume this instance after the state is reset.
	 */
	private void writePropertyWithProcessInstId(String processInstId) {
		Configuration configuration = new Configuration();
		configuration.setConf(WorkflowMonitorService.processIdRecp);
		configuration.setVal(processInstId);

		IConfigurationManager iconfig = itcMvcService.getBeans(IConfigurationManager.class);
		UserInfo userinfo = itcMvcService.getUserInfo(USER, "ITC");

		configuration.setUpdatedBy(USER);
		configuration.setUpdateTime(new Date());
		configuration.setsiteId("NaN");
		configuration.setDesp("流程心跳测试监控流程id");
		iconfig.update(configuration, (SecureUser) userinfo);
	}

	/**
	 * Reads four configuration entries into the shared state, then sets the loaded flag so later
	 * ticks skip this step until restart clears it. A missing or blank process id leaves any
	 * current id in place. Sending is enabled only for the exact value Y, and missing recipient
	 * entries become null.
	 */
	private void loadProperties() {
		// 读取监控流程id
		Configuration configuration = this.getConfig(processIdRecp);
		if (configuration != null && StringUtils.isNotBlank(configuration.getVal())) {
			this.flowStatusForMonitor.setProcessInstId(configuration.getVal());
		}
		// 读取发送短信的控制属性
		configuration = this.getConfig(canSendMessageRecp);
		if (configuration != null && "Y".equals(configuration.getVal())) {
			this.sendMessageByRule.setCanSendMessage(true);
		} else {
			this.sendMessageByRule.setCanSendMessage(false);
		}

		// 读取发送短信的人员
		configuration = this.getConfig(s_SmsSendRecp);
		this.sendMessageByRule.setReceiptPhone(configuration == null ? null : configuration.getVal());

		// 读取发送邮件的人员
		configuration = this.getConfig(s_MailSendRecp);
		this.sendMessageByRule.setMailReceipt(configuration == null ? null : configuration.getVal());

		this.flowStatusForMonitor.setLoadProperties(true);
	}

	private Configuration getConfig(String param) {
		// 查询配置项，未找到时返回null
		IConfigurationManager iconfig = itcMvcService.getBeans(IConfigurationManager.class);
		Configuration conf = new Configuration();
		conf.setConf(param);
		List<Configuration> list = iconfig.query(conf, null);
		if ((list != null) && (list.size() > 0)) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Resolves the configured key to the latest definition key, starts an instance as USER with no
	 * variables, and returns the engine's instance id.
	 */
	private String startWorkflow()
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String processDefKey = this.monitorFlowConstruction.getProcessDefKey();

		String defkey = this.workflowService.queryForLatestProcessDefKey(processDefKey);
		ProcessInstance processInstance = this.workflowService.startLatestProcessInstanceByDefKey(defkey, USER, null);

		return processInstance.getId();
	}
}
