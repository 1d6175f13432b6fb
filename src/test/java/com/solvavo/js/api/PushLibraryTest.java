/*
 * Checks the push API under Robolectric: registration in the foreground and in the background,
 * deregistration, argument errors, the mapping from priority to channel importance, and colour
 * parsing. setUp starts a KonyMain and installs callbacks that record each event as its name
 * followed by its argument, so tests can compare events with expected strings. Asynchronous
 * results are awaited by polling while idling the main looper, and register and await(int) return
 * the first event after those already recorded.
 */
package com.solvavo.js.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.ColorUtils;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import ny0k.PushService;
import ny0k.ValueUtils;

@RunWith(RobolectricTestRunner.class)
public class PushLibraryTest {

	private final PushLibrary push = new PushLibrary();
	/**
	 * Callbacks can append from other threads while the test thread reads, hence a copy-on-write
	 * list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Kept so that tests can pause the activity and read its shadow.
	 */
	private ActivityController<KonyMain> main;

	@Before
	public void setUp() {
		// setup runs create, start and resume, so the app state is 1, the foreground.
		main = Robolectric.buildActivity(KonyMain.class).setup();
		LuaTable callbacks = new LuaTable();
		for (String name : new String[] { "onsuccessfulregistration", "onfailureregistration", "onsuccessfulderegistration", "onfailurederegistration" }) {
			callbacks.put(name, (Function) args -> {
				// Records entries such as "onsuccessfulregistration <token>", or just
				// "onsuccessfulderegistration" when there is no argument.
				events.add(name + (args.length > 0 ? " " + args[0] : ""));
				return null;
			});
		}
		push.execute("setCallbacks", new Object[] { callbacks });
	}

	@Test
	public void registerInForegroundBringsRegid() throws InterruptedException {
		// In the foreground the callback receives the current token directly, and the notification
		// permission is requested from the live KonyMain.
		assertEquals("onsuccessfulregistration " + token(), register());
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void registerInBackgroundPostsNotificationThatBringsRegid() throws InterruptedException {
		// Pausing sets the app state to 0, so registration takes the notification path.
		main.pause();
		push.execute("register", new Object[] { senderId() });
		NotificationManager manager = main.get().getSystemService(NotificationManager.class);
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("push_com.solvavo.push", notification.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.getChannelId()).getImportance());
		assertEquals("New registration id", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("This device can now receive push messages", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(main.get().getApplicationInfo().icon, notification.getSmallIcon().getResId());
		// No callback has run yet: the regid reaches the script only once the notification opens
		// KonyMain.
		assertTrue(events.isEmpty());

		// The manifest routes the content intent to KonyMain, which hands the regid on
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(KonyMain.class.getName(), main.get().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The new activity's onCreate reads the regid bundle and calls
		// notifyRegistrationSucceeded.
		Robolectric.buildActivity(KonyMain.class, intent).setup();
		assertEquals(List.of("onsuccessfulregistration " + token()), events);
	}

	@Test
	public void deRegisterForgetsRegid() throws InterruptedException {
		String registered = register();
		// Registering again reports the same token, because a new one is issued only after
		// deletion.
		assertEquals(registered, register());
		int count = events.size();
		push.execute("deRegister", new Object[] { new LuaTable() });
		// Success waits for both deletions, which complete on the main looper
		Thread.sleep(100);
		// The main looper has not been idled, so no completion listener can have run yet.
		assertEquals(count, events.size());
		// await idles the looper, which lets both deletions complete and the callback fire.
		assertEquals("onsuccessfulderegistration", await(count));
		// After deletion, registration issues a fresh token.
		assertNotEquals(registered, register());
	}

	@Test
	public void wrongArgumentsThrowTheirCodes() {
		// A table without a senderid gives 1401, while a wrong number of arguments gives 1400.
		assertError(1401, "register", new LuaTable());
		assertError(1400, "register", senderId(), senderId());
		assertError(1401, "deRegister", "table");
		assertError(1400, "deRegister");
		assertError(1401, "setCallbacks", "callbacks");
		assertError(1400, "setCallbacks");
	}

	@Test
	public void channelImportanceFollowsPriority() {
		assertEquals(NotificationManager.IMPORTANCE_MIN, PushService.toChannelImportance(NotificationCompat.PRIORITY_MIN));
		assertEquals(NotificationManager.IMPORTANCE_LOW, PushService.toChannelImportance(NotificationCompat.PRIORITY_LOW));
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, PushService.toChannelImportance(NotificationCompat.PRIORITY_DEFAULT));
		assertEquals(NotificationManager.IMPORTANCE_HIGH, PushService.toChannelImportance(NotificationCompat.PRIORITY_HIGH));
		assertEquals(NotificationManager.IMPORTANCE_HIGH, PushService.toChannelImportance(NotificationCompat.PRIORITY_MAX));
		// 3 is outside the priority constants, so it falls through to DEFAULT.
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, PushService.toChannelImportance(3));
	}

	@Test
	public void colourIsHexRgbOrArgb() {
		assertTrue(ValueUtils.isValidColor("2196F3"));
		assertEquals(0xFF2196F3, ColorUtils.parseColor("2196F3"));
		assertTrue(ValueUtils.isValidColor("#802196f3"));
		// Lowercase digits are accepted, and eight digits carry their own alpha, here 0x80.
		assertEquals(0x802196F3, ColorUtils.parseColor("#802196f3"));
		assertFalse(ValueUtils.isValidColor("2196F"));
		assertFalse(ValueUtils.isValidColor("blue"));
	}

	private static LuaTable senderId() {
		LuaTable details = new LuaTable();
		details.put("senderid", "123456789");
		return details;
	}

	private static String token() {
		// getResult works because the task is already complete; it matches what registration
		// reports until a deregistration deletes the token.
		return FirebaseMessaging.getInstance().getToken().getResult();
	}

	private String register() throws InterruptedException {
		// Counted before the call, so the event returned is the one this call produced.
		int count = events.size();
		push.execute("register", new Object[] { senderId() });
		return await(count);
	}

	// The event after the first count ones
	private String await(int count) throws InterruptedException {
		await(() -> events.size() > count);
		// If the wait timed out, get throws IndexOutOfBoundsException and the test fails.
		return events.get(count);
	}

	// A call runs on its own thread, then its listener on the main looper
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after about 5 s without failing; the caller's own checks then fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertError(int code, String function, Object... args) {
		// assertThrows returns the exception, so its code can be compared.
		assertEquals(code, assertThrows(LuaError.class, () -> push.execute(function, args)).code);
	}
}
