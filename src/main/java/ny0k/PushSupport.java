/*
 * Asks the user for permission to post notifications, through whichever KonyMain is currently
 * live.
 */
package ny0k;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyMain;

public final class PushSupport {

	// Asks for the notification permission through the running KonyMain when it isn't granted
	public static void requestNotificationPermission() {
		KonyMain activity = KonyMain.getActivityContext();
		// Does nothing when no activity is live or the permission is already granted. Request code
		// 0 is not read anywhere here, and the user's answer arrives later in the activity.
		if (activity != null && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
		}
	}
}
