/*
 * Registers this app with Firebase Cloud Messaging and removes that registration, with each public
 * method starting a short-lived thread that only launches asynchronous Firebase tasks. On
 * registration, the token listener reports a failure, or, when the app state is 0, builds and
 * posts a local notification whose settings are read from string resources and whose tap intent
 * carries the token. In every other app state it reports the token as a success. On
 * deregistration, the Firebase installation and the messaging token are deleted concurrently and
 * the outcome is reported through the static PushService callbacks.
 */
package com.solvavo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.android.KonyPreferences;
import com.solvavo.api.ui.ColorUtils;
import com.solvavo.notification.NotificationSettings;

import ny0k.ValueUtils;
import ny0k.PushService;

/**
 * Results never come back as return values; they arrive later through PushService notify methods,
 * or through the posted notification.
 */
public final class FcmManager extends PushService {

	/**
	 * Tag for most log lines here; the priority and visibility parse errors log under
	 * "KonyPushManager" instead.
	 */
	private static final String LOGGER_MODULE = "KonyFCMManager";

	/**
	 * Returns at once; the outcome is delivered later from the token task's listener.
	 */
	@Override
	public final void registerForRemoteNotifications(final String config) {
		KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, "KonyFCMManager.registerForRemoteNotifications() called");
		Runnable runnable = new Runnable() {

			@Override
			public final void run() {
				try {
					// The listener is attached without an executor, so it runs on the main thread
					// after the token task completes, not on the thread started below.
					FirebaseMessaging.getInstance().getToken().addOnCompleteListener((Task<String> task) -> {
						if (!task.isSuccessful()) {
							KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, "getInstanceId failed");
							// The failure reason passed on is the exception's localized message.
							notifyRegistrationFailed(task.getException().getLocalizedMessage());
						} else {

							String regid = task.getResult();
							// A successful task with a null token ends here without reporting
							// success or failure.
							if(regid == null) return;

							// In state 0 the success callback is not called; the token goes only
							// into the notification intent, and only if that notification is
							// enabled.
							int appState = PushService.getAppState();
							if (appState == 0) {
								Context context = KonyMain.getAppContext();
								String packageName = context.getPackageName();
								String value = context.getString(context.getResources().getIdentifier("notify_new_regid", "string", packageName));
								// Any value other than "true", ignoring case, posts nothing.
								if (value != null && value.equalsIgnoreCase("true")) {
									
									int iconNameResId = context.getResources().getIdentifier("notify_new_regid_icon", "string", packageName);
									String iconName = null;
									if (iconNameResId != 0) {
										iconName = context.getString(iconNameResId);
									}
									// Icon fallback: the notify_new_regid_icon name is used unless
									// it is absent or the literal "icon", in which case
									// app_notify_new_regid_icon is used. If no drawable has that
									// name (id 0), the app icon is used.
									if (iconName == null || iconName.equals("icon")) {
										iconName = context.getString(context.getResources().getIdentifier("app_notify_new_regid_icon", "string", packageName));
									}
									int resId = context.getResources().getIdentifier(iconName, "drawable", packageName);
									if (resId == 0) {
										resId = context.getResources().getIdentifier(KonyMain.getAppIconName(), "drawable", packageName);
									}
									String title = context.getString(context.getResources().getIdentifier("notify_new_regid_title", "string", packageName));
									if (title == null) {
										title = "";
									}
									String desc = context.getString(context.getResources().getIdentifier("notify_new_regid_desc", "string", packageName));
									if (desc == null) {
										desc = "";
									}
									// Read the notification options from the string resources
									String isSoundActive = context.getString(context.getResources().getIdentifier("notify_new_regid_sound", "string", packageName));
									String isVibrationActive = context.getString(context.getResources().getIdentifier("notify_new_regid_vibrate", "string", packageName));
									String isLedActive = context.getString(context.getResources().getIdentifier("notify_new_regid_lights", "string", packageName));
									String isNoClearActive = context.getString(context.getResources().getIdentifier("notify_new_regid_clear", "string", packageName));
									// Stays 0 unless the priority string parses; the same value
									// later sets the channel importance.
									int notificationPriority = 0;
									int priresId = context.getResources().getIdentifier("notify_new_regid_priority", "string", packageName);
									// An empty string marks an option as not configured, so
									// getString is never called with a missing id 0.
									String prioritystr = "";
									if (priresId != 0) {
										prioritystr = context.getString(priresId);
									}
									int vizresId = context.getResources().getIdentifier("notify_new_regid_visibility", "string", packageName);
									String visibilitystr = "";
									if (vizresId != 0) {
										visibilitystr = context.getString(vizresId);
									}

									int bgresId = context.getResources().getIdentifier("notify_new_regid_background_color", "string", packageName);
									String bgColorStr = "";
									if (bgresId != 0) {
										bgColorStr = context.getString(bgresId);
									}
									// The token is wrapped in a Bundle under "push-msg-regid",
									// which is stored as the extra "push-notification-regid". The
									// action is the package name plus ".GCM_REGID_VIEW" with the
									// default category, so an activity declaring that action opens
									// on tap.
									Bundle bundle = new Bundle();
									bundle.putString("push-msg-regid", regid);
									Intent intent = new Intent();
									intent.putExtra("push-notification-regid", bundle);
									intent.setAction(packageName + ".GCM_REGID_VIEW");
									intent.addCategory(Intent.CATEGORY_DEFAULT);

									// From API 31 on the pending intent is marked immutable
									int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
									}

									// With request code 0 and FLAG_UPDATE_CURRENT, a later
									// registration replaces the extras of the existing pending
									// intent, so the newest token is delivered.
									PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlag);

									NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(resId).setContentTitle(title).setWhen(System.currentTimeMillis()).setContentText(desc).setAutoCancel(true)
											.setContentIntent(pendingIntent);
									// Set priority if specified
									try {
										// For example, "2" sets priority 2, while "high" throws,
										// is logged, leaves notificationPriority at 0 and keeps
										// the builder's default priority.
										if (prioritystr != null) {
											if (!prioritystr.equalsIgnoreCase("")) {
												notificationPriority = Integer.parseInt(prioritystr);
												mBuilder.setPriority(notificationPriority);
											}											
										}
									} catch (NumberFormatException e) {
										KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "NumberFormatException in priority");
									}
									// Set visibility if specified else do nothing
									try {
										if (visibilitystr != null) {
											if (!visibilitystr.equalsIgnoreCase("")) {
												int visibility = Integer.parseInt(visibilitystr);
												mBuilder.setVisibility(visibility);
											}											
										}
									} catch (NumberFormatException e) {
										KonyApplication.getKonyLoggerInstance().log(0, "KonyPushManager", "NumberFormatException in visibility");
									}
									// notificationType collects DEFAULT_SOUND (1), DEFAULT_VIBRATE
									// (2) and DEFAULT_LIGHTS (4); sound and lights give 5.
									// notificationFlags holds FLAG_NO_CLEAR for the built
									// notification.
									int notificationType = 0;
									int notificationFlags = 0;
									if (isNoClearActive != null && isNoClearActive.equalsIgnoreCase("true")) {
										notificationFlags = Notification.FLAG_NO_CLEAR;
									}
									// Tracked separately because on Android O and later vibration
									// comes from the channel, not the builder defaults.
									boolean pushChannelVibrationEnabled = false;
									if (isSoundActive != null && isSoundActive.equalsIgnoreCase("true")) {
										notificationType = notificationType | Notification.DEFAULT_SOUND;
									}
									if (isVibrationActive != null && isVibrationActive.equalsIgnoreCase("true")) {
										notificationType = notificationType | Notification.DEFAULT_VIBRATE;
										pushChannelVibrationEnabled = true;
									}
									if (isLedActive != null && isLedActive.equalsIgnoreCase("true")) {
										notificationType = notificationType | Notification.DEFAULT_LIGHTS;
									}
									// setDefaults is skipped when no option is "true", so the
									// builder's own defaults stay in place.
									if (notificationType > 0) {
										mBuilder.setDefaults(notificationType);
									}
									// Register Push Channel
									if (KonyMain.apiLevel >= Build.VERSION_CODES.O) {
										NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
										String pushChannelId = "push_".concat(context.getPackageName());
										int resIdChannelTitle = context.getResources().getIdentifier("notify_push_msg_channel_title", "string", packageName);
										String pushChannelTitle = "Remote Notifications";
										if (resIdChannelTitle != 0) {
											pushChannelTitle = context.getString(resIdChannelTitle);
										}
										// Resolve push channel description
										int resIdChannelDescription = context.getResources().getIdentifier("notify_push_msg_channel_desc", "string", packageName);
										String pushChannelDesc = "All remote notifications will be displayed under this category";
										if (resIdChannelDescription != 0) {
											pushChannelDesc = context.getString(resIdChannelDescription);
										}
										// Importance is mapped from the same parsed priority, so
										// an unparsable or missing priority maps from 0.
										NotificationChannel pushMsgChannel = new NotificationChannel(pushChannelId, pushChannelTitle, PushService.toChannelImportance(notificationPriority));
										pushMsgChannel.setDescription(pushChannelDesc);
										pushMsgChannel.enableLights(true);
										pushMsgChannel.enableVibration(pushChannelVibrationEnabled);
										// Badge display follows the stored preference, falling
										// back to NotificationSettings.defaultShowBadge.
										pushMsgChannel.setShowBadge(KonyPreferences.instance.getBoolean("key_push_notification_show_badge", NotificationSettings.defaultShowBadge));
										mNotificationManager.createNotificationChannel(pushMsgChannel);
										mBuilder.setChannelId(pushChannelId);
									}
									// Only strings accepted by ValueUtils.isValidColor are parsed;
									// a parse exception is dropped, and the notification is still
									// posted without a color.
									if (bgColorStr != null && ValueUtils.isValidColor(bgColorStr)){
										try {
											int color = ColorUtils.parseColor(bgColorStr);				
											mBuilder.setColor(color);
										} catch(Exception e) {
											// Can be ignored, swallow exception
										}
									}
									Notification notification = mBuilder.build();
									// OR-ing keeps the FLAG_AUTO_CANCEL set through setAutoCancel
									// while adding FLAG_NO_CLEAR when configured.
									notification.flags |= notificationFlags;
									NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context);
									// Fixed id 0, so a later registration notification replaces
									// the earlier one.
									mNotificationManagerCompat.notify(0, notification);
								}
							} else {
								notifyRegistrationSucceeded(regid);
							}
						}

					});

				} catch (Exception e) {
					// This catch covers only exceptions thrown while requesting the token, not
					// exceptions thrown later inside the listener.
					KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, e.toString());
					notifyRegistrationFailed(e.getLocalizedMessage());
				}
			}

		};
		// The thread ends as soon as the token request is issued; it does not wait for the result.
		final Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Like registration, this returns at once and reports through PushService callbacks later.
	 */
	@Override
	public final void deregisterRemoteNotifications() {
		KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, "KonyFCMManager.deregisterRemoteNotifications() called");
		Runnable runnable = new Runnable() {
			@Override
			public final void run() 
			{
				try {
					// Both deletions start without waiting for each other. Each one that fails
					// reports its own failure; success is reported once both have succeeded.
					Task<Void> installationDeleted = FirebaseInstallations.getInstance().delete().addOnCompleteListener(task -> {
					// Logs and reports this deletion's failure independently of the token
					// deletion.
					if (!task.isSuccessful()) {
						KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, "Failed to delete Firebase installation ID"+ task.getException());
						PushService.notifyDeregistrationFailed(task.getException().getLocalizedMessage());
					}
					});

					Task<Void> tokenDeleted = FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
						// If both deletions fail, notifyDeregistrationFailed is called twice, once
						// per task.
						if (!task.isSuccessful()) {
							KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, "Failed to delete FCM token:"+ task.getException());
							PushService.notifyDeregistrationFailed(task.getException().getLocalizedMessage());
						}
					});

					// whenAll succeeds only when both tasks succeed, so success is reported once
					// and never after a failure.
					Tasks.whenAll(installationDeleted, tokenDeleted).addOnSuccessListener(result -> PushService.notifyDeregistrationSucceeded());
				} catch(Exception e) {
					KonyApplication.getKonyLoggerInstance().log(0, LOGGER_MODULE, e.toString());
					// Reached only if starting the deletions throws; task failures are reported by
					// the listeners above.
					PushService.notifyDeregistrationFailed(e.getLocalizedMessage());
				}
			}
		};
		final Thread thread = new Thread(runnable);
		thread.start();
	}
}
