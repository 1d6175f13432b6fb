/*
 * Keeps the launcher activity and the app context in static fields that other classes read, and
 * keeps PushService's app state in step with the activity's resume and pause. When the activity is
 * started with a registration bundle, it passes the regid on to the script's registration
 * callback.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import ny0k.PushService;

/**
 * The program's launcher activity. It keeps the app context and tells PushService whether it is in
 * the foreground.
 */
public class KonyMain extends Activity {

	public static final int apiLevel = Build.VERSION.SDK_INT;
	public static final int deviceSdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Stays 0 until the first onCreate runs.
	 */
	public static int targetSdkVersion;

	/**
	 * Null until the first onCreate, so getAppIconName and anything else reading it need an
	 * activity to have been created.
	 */
	private static Context appContext;
	private static KonyMain activity;

	public static Context getAppContext() {
		return appContext;
	}

	public static KonyMain getActivityContext() {
		return activity;
	}

	// The drawable name of the app's icon
	public static String getAppIconName() {
		// Turns the icon's resource id into its entry name; this throws if no KonyMain has been
		// created yet.
		return appContext.getResources().getResourceEntryName(appContext.getApplicationInfo().icon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the regid is passed on, so callbacks run from here can already use the
		// context.
		appContext = getApplicationContext();
		activity = this;
		targetSdkVersion = getApplicationInfo().targetSdkVersion;
		// Opened from the regid notification of FcmManager
		Bundle regid = getIntent().getBundleExtra("push-notification-regid");
		if (regid != null) {
			// If the bundle lacks the key, a null regid is passed on unchanged.
			PushService.notifyRegistrationSucceeded(regid.getString("push-msg-regid"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushService.setAppState(1);
	}

	@Override
	protected void onPause() {
		// Set before super.onPause, so the state reads 0 from the start of pausing.
		PushService.setAppState(0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A newer KonyMain, such as one opened from a notification, may already own the field, so
		// an instance clears only its own reference.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}
}
