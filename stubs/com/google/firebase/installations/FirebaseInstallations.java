/*
 * Stand-in for Firebase's FirebaseInstallations: the real one deletes this app installation's id
 * on Google's servers, which are not here. There is no id to delete, so delete() completes at once.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseInstallations {

	private static final FirebaseInstallations instance = new FirebaseInstallations();

	public static FirebaseInstallations getInstance() {
		return instance;
	}

	public Task<Void> delete() {
		return Tasks.forResult(null);
	}
}
