/*
 * Holds the process-wide push state that the script API and the platform share: one lazily made
 * FcmManager, the script's callback table, and whether the app is in the foreground. Script calls
 * reach register and deRegister, which delegate to the implementation's abstract methods. The
 * implementation then reports through the static notify methods, which look up a callback by name
 * in the table and run it. The table and the state are volatile because results can be reported on
 * other threads than the one that set them.
 */
package ny0k;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.solvavo.fcm.FcmManager;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

/**
 * The push service behind the push script API. Its implementation reports results through the
 * notify methods, which call the script's callbacks.
 */
public abstract class PushService {

	/**
	 * Read and written only inside the synchronized getInstance.
	 */
	private static PushService instance;
	private static volatile LuaTable callbacks;
	private static volatile int appState;

	/**
	 * Synchronized, so concurrent first calls still create only one FcmManager.
	 */
	public static synchronized PushService getInstance() {
		if (instance == null) {
			instance = new FcmManager();
		}
		return instance;
	}

	public abstract void registerForRemoteNotifications(String config);

	public abstract void deregisterRemoteNotifications();

	public void register(String senderId) {
		// The sender id goes to the implementation as its config string, unchanged.
		registerForRemoteNotifications(senderId);
	}

	public void deRegister() {
		deregisterRemoteNotifications();
	}

	// Keeps the table of callbacks. 1400 for a wrong number of arguments, 1401 if it isn't a table.
	public static int setCallbacks(Object[] args) {
		if (args == null || args.length != 1) {
			return 1400;
		}
		if (!(args[0] instanceof LuaTable)) {
			return 1401;
		}
		// Replaces any earlier table without copying it, so later changes the script makes to the
		// table show up when callbacks run.
		callbacks = (LuaTable) args[0];
		return 0;
	}

	public static void notifyRegistrationSucceeded(String regid) {
		callback("onsuccessfulregistration", regid);
	}

	public static void notifyRegistrationFailed(String message) {
		callback("onfailureregistration", message);
	}

	public static void notifyDeregistrationSucceeded() {
		// Passes an empty argument array to the callback.
		callback("onsuccessfulderegistration");
	}

	public static void notifyDeregistrationFailed(String message) {
		callback("onfailurederegistration", message);
	}

	// Calls the named callback, where one is set
	private static void callback(String name, Object... args) {
		// Reads the volatile field once, so the null check and the lookup use the same table even
		// if setCallbacks runs concurrently.
		LuaTable table = callbacks;
		Object function = table == null ? null : table.getTable(name);
		// A name that is not in the table gives LuaNil.nil, which is skipped like any other
		// non-function value; the callback's results are ignored.
		if (function instanceof Function) {
			((Function) function).execute(args);
		}
	}

	// 1 while a KonyMain is in the foreground, 0 otherwise
	public static int getAppState() {
		return appState;
	}

	public static void setAppState(int state) {
		appState = state;
	}

	// The importance of a channel for a notification priority
	public static int toChannelImportance(int priority) {
		// HIGH and MAX both map to HIGH. PRIORITY_DEFAULT and any unlisted value, such as 3, fall
		// through to DEFAULT.
		switch (priority) {
			case NotificationCompat.PRIORITY_MIN:
				return NotificationManager.IMPORTANCE_MIN;
			case NotificationCompat.PRIORITY_LOW:
				return NotificationManager.IMPORTANCE_LOW;
			case NotificationCompat.PRIORITY_HIGH:
			case NotificationCompat.PRIORITY_MAX:
				return NotificationManager.IMPORTANCE_HIGH;
			default:
				return NotificationManager.IMPORTANCE_DEFAULT;
		}
	}
}
