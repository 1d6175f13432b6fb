/*
 * Gives the whole process one shared Logger that writes straight to Android's log.
 */
package com.solvavo.android;

import android.util.Log;

public final class KonyApplication {

	private static final Logger logger = new Logger();

	public static Logger getKonyLoggerInstance() {
		return logger;
	}

	/**
	 * Writes to Android's log: level 0 as debug, 1 as info.
	 */
	public static final class Logger {

		public void log(int level, String module, String message) {
			// Android's priorities are consecutive (DEBUG 3, INFO 4, WARN 5, ERROR 6), so the
			// level is an offset from DEBUG.
			Log.println(Log.DEBUG + level, module, message);
		}
	}
}
