/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one gets its token from
 * Google's servers through Google Play services, neither of which is here. This one issues a
 * random token and keeps it until it is deleted.
 */
package com.google.firebase.messaging;

import java.util.UUID;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private String token;

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	// The current token, a new one when there is none
	public synchronized Task<String> getToken() {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		// This task is already complete, unlike the library's, which completes only once the token
		// arrives.
		return Tasks.forResult(token);
	}

	public synchronized Task<Void> deleteToken() {
		token = null;
		return Tasks.forResult(null);
	}
}
