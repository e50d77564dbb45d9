// Stand-in for the platform: replaces the platform's SMS and mail notification manager.
package com.valvotor.itc.manager.support;

import com.valvotor.itc.code.NotificationType;

public interface INotificationManager {
	void notify(String[] to, NotificationType type, String subject, String content);
}
