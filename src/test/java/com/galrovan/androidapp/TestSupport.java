package com.galrovan.androidapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.baidupush.MessageReceiver;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.ui.LoginActivity;
import com.galrovan.androidapp.ui.StartApp;
import com.galrovan.androidapp.ui.main.GalroVanMain;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Test helpers: the server replacement on the port of the app's server setting, waiting for
 * replies that come back through the main looper, and logging in through the app's own screens.
 */
public final class TestSupport {
	private static StubServer server;

	private TestSupport() {
	}

	/**
	 * Starts the server replacement once, on a free port of this machine, and points the app's
	 * server setting at it (App reads the setting again whenever an application is created).
	 */
	public static synchronized StubServer startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		App.SERVER_URL = server.getBaseUrl();
		return server;
	}

	/** The server replacement's store, to see what a job left on the server. */
	public static Object serverStore() throws Exception {
		return field(field(startServer(), "actions"), "db");
	}

	/** Reads a field that the server replacement keeps to itself. */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Idles the main looper for a while, for work that has no visible end. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one request through the app's RequestServerThread and waits for its parsed reply. */
	@SuppressWarnings("unchecked")
	public static <T extends RequestBase> T request(RequestBase request) throws InterruptedException {
		final AtomicReference<RequestBase> reply = new AtomicReference<RequestBase>();
		RequestServerThread thread = new RequestServerThread(request, null, new RequestListener() {
			@Override
			public void onRequestResult(RequestBase result) {
				reply.set(result);
			}
		});
		thread.start();
		thread.join(15000);
		return (T) reply.get();
	}

	/** Starts the app as the launcher does and returns the activity StartApp opened. */
	public static Intent launch() {
		Activity start = Robolectric.buildActivity(StartApp.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNotNull("StartApp opened nothing", next);
		return next;
	}

	/** Logs in through StartApp and LoginActivity, and returns the main screen it opens. */
	public static GalroVanMain login(String account, String password) throws Exception {
		startServer();
		Intent next = launch();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.editAccount)).setText(account);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		final LoginActivity screen = login;
		final AtomicReference<Intent> opened = new AtomicReference<Intent>();
		idleUntil("the main screen", () -> {
			Intent i = shadowOf(screen).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(GalroVanMain.class.getName())) {
				opened.set(i);
			}
			return opened.get() != null;
		});
		GalroVanMain main = Robolectric.buildActivity(GalroVanMain.class, opened.get()).setup().get();
		idleFor(300);
		return main;
	}

	/** Clears the app's static session state, which outlives one test in Robolectric. */
	public static void reset() {
		App.appShutDown();
		Cache.clear();
		App.isLogout = false;
		App.appUserKickout = false;
		MessageReceiver.pushMessageListeners.clear();
	}
}
