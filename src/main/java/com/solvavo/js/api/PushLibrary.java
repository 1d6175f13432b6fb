/*
 * Bridges script calls in a push namespace to the native push service. `execute` switches on the
 * function name, checks the argument array, and passes the call to `PushService` to register with
 * a sender id, deregister, or set callbacks. A failed check is stored as an error code and turned
 * into a `LuaError` after the switch, so the enter and exit log lines are written before any
 * throw.
 */
package com.solvavo.js.api;

import android.os.Build;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import ny0k.PushService;
import ny0k.PushSupport;

public final class PushLibrary extends JSLibrary  {

    private final static String TAG = "JSPushLib";

    public PushLibrary() {
    }

    public final String getNameSpace() {
        return "voltmx.push";
    }

    /**
     * This method calls the voltmx.push APIs
     * voltmx.push.setCallbacks
     * voltmx.push.register
     * voltmx.push.deRegister
     */
    public final Object[] execute(String functionName, Object[] args) {
    	// Zero means success, 1400 a wrong argument count and 1401 a bad argument; other codes
    	// return normally.
    	int error = 0;

			// An unknown function name matches no case and returns null with no error.
			switch (functionName) {
				case "register":
					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " ENTER voltmx.push.register");
					// Permission is requested only when both the target SDK and the device are at
					// API 33 or higher, and before the arguments are checked.
					if(KonyMain.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && KonyMain.deviceSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
						PushSupport.requestNotificationPermission();
					}
					Object senderIdObj = null;
					if (args != null && args.length == 1) {
						if (args[0] != null && args[0] instanceof LuaTable) {
							LuaTable registerDetails = (LuaTable) args[0];
							senderIdObj = registerDetails.getTable("senderid");
						}
						// A single argument that is not a table leaves this null, so it also gives
						// 1401, as does a table with no "senderid" entry.
						if (senderIdObj == null || senderIdObj == (LuaNil.nil))
							error = 1401;
						else {
							PushService pushService = PushService.getInstance();
							String senderId = (String) senderIdObj;
							pushService.register(senderId);
						}
					} else {
						error = 1400;
					}

					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " EXIT voltmx.push.register");
					break;
				case "deRegister":
					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " ENTER voltmx.push.deRegister");
					if (args != null && args.length == 1) {
						// Only a single table argument is required; its contents are not read.
						if (args[0] != null && args[0] instanceof LuaTable) {
							PushService pushService = PushService.getInstance();
							pushService.deRegister();
						} else {
							error = 1401;
						}
					} else {
						error = 1400;
					}
					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " EXIT voltmx.push.deRegister");
					break;
				case "setCallbacks":
					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " ENTER voltmx.push.setCallbacks");
					// The returned code feeds the same checks below, so 1400 or 1401 from here
					// throws the matching `LuaError`.
					error = PushService.setCallbacks(args);
					KonyApplication.getKonyLoggerInstance().log(1,  TAG, " EXIT voltmx.push.setCallbacks");
					break;
			}


    	if(error==1400) {
    		throw new LuaError("Invalid number of arguments for voltmx.push API's", error);
    	}else if(error==1401) {
    		throw new LuaError("Illegal arguments for voltmx.push API's", error);
    	}
    	return null;
    }
}
