/*
 * Watchdog state is the last counter value seen plus a stop flag, where -1 means no reading has
 * been taken yet.
 */
package com.valvotor.workflow.service.monitor;

import org.springframework.stereotype.Component;

@Component
public class FlowWatchDogStatus {
	// 上次检查时的计数器值
	public long preCount = -1;
	public boolean isStop = false;

	/**
	 * The first check always passes because preCount is -1; with preCount 5, a runningTime of 5
	 * gives false and 6 gives true.
	 */
	public boolean isWatcheeRunning(long runningTime) {
		if (this.preCount != -1) {
			if (runningTime > this.preCount) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	public void stopWatchDog() {
		this.preCount = -1;
		this.isStop = true;
	}

	public void restart() {
		this.preCount = -1;
		this.isStop = false;
	}

	public long getPreCount() {
		return preCount;
	}

	public void setPreCount(long preCount) {
		this.preCount = preCount;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
}
