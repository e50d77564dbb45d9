/*
 * Sends timestamped notifications to one SMS recipient and one email recipient when sending is
 * enabled. It follows changes in the monitor's success flag, so error and recovery messages go out
 * once per change and not on every tick. The monitor service sets the recipients and the enable
 * flag from configuration.
 */
package com.valvotor.workflow.service.monitor;

import com.valvotor.itc.code.NotificationType;
import com.valvotor.itc.manager.support.INotificationManager;
import com.valvotor.mvc.service.ItcMvcService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendMessageByRule {
	private final static org.apache.log4j.Logger LOGGER = Logger.getLogger(SendMessageByRule.class);
	
	@Autowired
	ItcMvcService itcMvcService;
	
	
	
	/**
	 * Starts as false, so nothing is sent until configuration turns sending on.
	 */
	private boolean canSendMessage = false;
	private String receiptPhone;
	private String mailReceipt;
	
	public boolean isCanSendMessage() {
		return canSendMessage;
	}
	public void setCanSendMessage(boolean canSendMessage) {
		this.canSendMessage = canSendMessage;
	}
	public String getReceiptPhone() {
		return receiptPhone;
	}
	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}
	public String getMailReceipt() {
		return mailReceipt;
	}
	public void setMailReceipt(String mailReceipt) {
		this.mailReceipt = mailReceipt;
	}
	
	
	
	/**
	 * The recovery message goes out only on a change from failure to success; repeated successes
	 * send nothing.
	 */
	public void sendRestoreMessageByRule(FlowStatusForMonitor flowStatusForMonitor) {
		boolean preExcuteSuccess = flowStatusForMonitor.isExcuteSuccess();
		if (!preExcuteSuccess) {
		
				this.sendMessage("流程恢复了正常");
		}
		flowStatusForMonitor.setExcuteSuccess(true);
	}

	public void sendErrorMessageByRule(FlowStatusForMonitor flowStatusForMonitor) {
		boolean preExcuteSuccess = flowStatusForMonitor.isExcuteSuccess();
		if (preExcuteSuccess) {
			// 第一次出现异常才发送
				this.sendMessage("流程运行异常");
			
		}
		// Marking failure here stops the error message on later failing ticks until a success
		// resets the flag.
		flowStatusForMonitor.setExcuteSuccess(false);
	}
	
	/**
	 * Returns true only when the notification manager was called; the timestamp is added to the
	 * text either way.
	 */
	public boolean sendMessage(String message) {
		String msg = message + ",发送时间为：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (canSendMessage) {
			INotificationManager notify = itcMvcService.getBeans(INotificationManager.class);	
			notify.notify(new String[] { receiptPhone }, NotificationType.SMS, "subject", msg);
			notify.notify(new String[] { mailReceipt }, NotificationType.EMAIL, message, msg);
			LOGGER.info("通知管理员流程运行信息，内容为" + msg);
			return true;
		}else {
			LOGGER.info("因控制原因，通知管理员流程运行信息，内容为" + msg);
		}
		return false;
	}
}
