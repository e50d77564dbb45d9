// Stand-in for the platform: replaces the platform's notification types.
package com.valvotor.itc.code;

public enum NotificationType {
	SMS, EMAIL
}
