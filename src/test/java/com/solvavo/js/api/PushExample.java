/*
 * Runs the push API end to end under Robolectric and prints each step instead of asserting. It
 * starts KonyMain so the static context exists, installs callbacks that print their event, then
 * registers and deregisters, waiting after each call for any callback. The printed lines echo the
 * script calls and the results the callbacks receive.
 */
package com.solvavo.js.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

/**
 * The start: Robolectric launches KonyMain, then this does the script engine's part and calls the
 * push script API.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	/**
	 * Set by any callback and cleared by awaitCallback, so each wait ends on the first callback
	 * after it starts.
	 */
	private final AtomicBoolean called = new AtomicBoolean();

	@Test
	public void run() throws InterruptedException {
		// Must come first, because KonyMain.onCreate fills the static context and activity that
		// the push code reads.
		Robolectric.buildActivity(KonyMain.class).setup();
		PushLibrary push = new PushLibrary();
		LuaTable callbacks = new LuaTable();
		for (String name : new String[] { "onsuccessfulregistration", "onfailureregistration", "onsuccessfulderegistration", "onfailurederegistration" }) {
			// The cast gives the lambda its Function target type, since the table stores plain
			// Objects.
			callbacks.put(name, (Function) args -> {
				System.out.println(name + (args.length > 0 ? ": " + args[0] : ""));
				called.set(true);
				return null;
			});
		}
		System.out.println("voltmx.push.setCallbacks");
		push.execute("setCallbacks", new Object[] { callbacks });

		LuaTable details = new LuaTable();
		details.put("senderid", "123456789");
		System.out.println("voltmx.push.register({senderid: 123456789})");
		push.execute("register", new Object[] { details });
		awaitCallback();

		System.out.println("voltmx.push.deRegister({})");
		push.execute("deRegister", new Object[] { new LuaTable() });
		awaitCallback();
	}

	// Each call runs on its own thread and may answer on the main looper, which the engine runs
	private void awaitCallback() throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, and returns quietly on timeout; getAndSet
		// clears the flag for the next wait.
		for (int i = 0; i < 500 && !called.getAndSet(false); i++) {
			Thread.sleep(10);
			// Robolectric runs queued main-looper tasks only when the test idles the looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
