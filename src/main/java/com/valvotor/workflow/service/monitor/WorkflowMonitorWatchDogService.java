/*
 * Checks on each run that the monitor's tick counter has moved since the previous check; the first
 * check always passes and only records the value. When the counter has stalled, it sends one
 * notification and stops itself. After that, watchDog does nothing until the stop flag is cleared.
 */
package com.valvotor.workflow.service.monitor;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// 定时器流程监控守护进程
@Service
public class WorkflowMonitorWatchDogService {
	@Autowired
	FlowStatusForMonitor flowStatusForMonitor;

	@Autowired
	MonitorFlowConstruction monitorFlowConstruction;

	@Autowired
	FlowWatchDogStatus flowWatchDogStatus;

	@Autowired
	SendMessageByRule sendMessageByRule;

	private final static org.apache.log4j.Logger log = Logger.getLogger(WorkflowMonitorWatchDogService.class);

	public void watchDog() {
		if (!flowWatchDogStatus.isStop()) {
			long runningTime = flowStatusForMonitor.getRunningTime();

			// 判断流程是否正常运行
			if (flowWatchDogStatus.isWatcheeRunning(runningTime)) {
				log.info("监控定时器运行无异常");
				// 流程运行正常
				flowWatchDogStatus.setPreCount(runningTime);
			} else {
				log.info("监控流程异常定时器计数器没有更新，可能已经终止运行,计数器值为" + runningTime);
				// If two consecutive checks both read 7, for example, isWatcheeRunning returns
				// false and this branch runs.
				sendMessageByRule.sendMessage("监控流程异常定时器计数器没有更新，可能已经终止运行；守护进程将关闭");
				// 计数器未更新，则关闭watchdog
				flowWatchDogStatus.stopWatchDog();
			}
		}
	}
}
