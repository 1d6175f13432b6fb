/*
 * Holds the default for notification badges, which is shown.
 */
package com.solvavo.notification;

public final class NotificationSettings {

	public static final boolean defaultShowBadge = true;
}
