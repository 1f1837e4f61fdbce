/*
 * Provides the Android runtime that all these tests share. Its constructor resets the app's
 * statics, mounts external storage and creates the one AudioCacheService, whose binder answers
 * every bindService for it. runUntil idles the main looper and feeds each started-service intent
 * to the live cache service or to a fresh IntentService, skipping recorded binds. Work the app
 * queues therefore runs on the calling thread in the order it was recorded. serve adds HTTP routes
 * to one loopback server, started on first use, which close stops.
 */
package com.lanmerix.Alexandremp3.Revva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric, which records startService and bindService instead
 * of running them: it runs each started service, hands AudioCacheService's binder to the clients
 * that bind it, and serves files over HTTP on loopback.
 */
final class Device implements Closeable {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The single service instance every test talks to; start sends that service's intents to it
	 * instead of building a new one.
	 */
	final AudioCacheService cacheService;
	/**
	 * Used both to register the binder and to recognise recorded bind requests in start.
	 */
	private final Intent bind = new Intent(this.app, AudioCacheService.class);
	/**
	 * Null until the first serve call.
	 */
	private HttpServer server;

	Device() {
		// The app's statics outlive a test under Robolectric.
		Audio519660_PlaylistManager.setCurrentPlaylist(null);
		// Clears the cache registry and the LocalBroadcastManager singleton so that receivers and
		// cached state from an earlier test do not carry into this one.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registers this service's binder for the bind intent, so a bindService from the app
		// receives it when the main looper runs.
		shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.bind,
				new ComponentName(this.app, AudioCacheService.class), this.cacheService.onBind(this.bind));
	}

	/** Starts the launcher activity that the manifest names. */
	ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// Asks the package manager for the launcher intent, so the test follows whichever activity
		// the manifest declares.
		final Intent intent = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		run();
		return controller;
	}

	IntentFilter filter(String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Adding CATEGORY_DEFAULT lets broadcasts that carry it match; broadcasts without
		// categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** Records the local broadcasts with these actions. */
	List<Intent> listen(String... actions) {
		// The returned list fills as broadcasts arrive, so callers read it after running work.
		final List<Intent> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter(actions));
		return heard;
	}

	void run() {
		// Stops as soon as no started service is pending after the looper idles.
		runUntil(() -> true);
	}

	/** Runs the started services and the main looper until nothing is left and done holds. */
	void runUntil(BooleanSupplier done) {
		// The ten second limit is checked only when no service is pending and done is still false.
		final long end = System.currentTimeMillis() + 10000L;
		while (true) {
			// Idles first, so messages posted by the last service run before the queue and done
			// are checked.
			shadowOf(Looper.getMainLooper()).idle();
			final Intent intent = shadowOf(this.app).getNextStartedService();
			if (intent != null) {
				// Each started intent runs to completion before the loop looks again, so services
				// started by other services also run in order.
				start(intent);
			} else if (done.getAsBoolean()) {
				return;
			} else if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			} else {
				try {
					// Gives background threads time to post their results while the loop polls.
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private void start(Intent intent) {
		if (intent.filterEquals(this.bind)) {
			return; // Robolectric records a bindService among the started services.
		}
		try {
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			// The cache service keeps its state across commands, so its intents go to the one live
			// instance.
			if (type == AudioCacheService.class) {
				this.cacheService.onStartCommand(intent, 0, 1);
			} else {
				// Any other started class is treated as an IntentService and gets a fresh instance
				// for each intent, which is created, handles the intent and is destroyed in turn.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Serves body at path on loopback and gives its URL. */
	String serve(String path, String contentType, byte[] body) throws java.io.IOException {
		// Port 0 lets the system pick a free port, and one server holds every route for the test.
		if (this.server == null) {
			this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			this.server.start();
		}
		// Each path gets its own route; createContext throws if the same path is added twice to
		// one server.
		this.server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// Sets the content length to the body size before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		if (this.server != null) {
			// Stops at once, without waiting for open exchanges to finish.
			this.server.stop(0);
		}
	}
}
