/*
 * Test harness that stands in for the system around the screens. The constructor builds one
 * AudioService and one AudioCacheService and registers their binders; runServices delivers each
 * started intent to the right service in rounds; serve answers HTTP requests from the pages map.
 * Tests create a host before opening screens, call runServices after each action that may start a
 * service, and call close at the end. The two services stay the same instances for the host's
 * life, while other started services are built fresh each round.
 */
package com.mivomex.laguthomasarya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the device's part that Robolectric leaves out: one running AudioService and AudioCacheService
 * that bindService connects to (the cache by its intent, the player for the rest) and started intents reach, each started IntentService run on its
 * intents, and web addresses served on loopback. {@link #close} ends what a test started: its
 * screens and services leave no receivers behind for the next test.
 */
final class DeviceHost
{
	/**
	 * Every DeviceHost shares the one Robolectric application, so intents started under one host
	 * are seen by another.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * Bodies are keyed by request path only; a query is not part of the key, so /live?station=1
	 * looks up /live.
	 */
	final Map<String, byte[]> pages = new HashMap<String, byte[]>();
	/**
	 * close destroys the controllers listed here if they are still alive.
	 */
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private HttpServer server;
	/**
	 * One counter serves all services, so each onStartCommand call gets a distinct, rising start
	 * id.
	 */
	private int startId;

	DeviceHost()
	{
		// As on a device: temporary files go to the app's cache folder, and a new process holds no
		// cache in memory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		AudioCacheService.putCache("audio_cache.dat", null);
		// Created but not started; start commands reach them through runServices.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Each service's onBind(null) binder is taken once here and handed to every later bind.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Serves pages on http://localhost:port/path. */
	void serve(int port) throws IOException
	{
		// Fixed port on localhost; a backlog of 0 leaves the queue length to the system, and a
		// port already in use makes create throw.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			// A missing path gets 404 with length -1, which sends no body; a known path gets 200
			// with the exact body length.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
			{
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			// Closes the exchange on both paths, including after the body stream was closed.
			exchange.close();
		});
		server.start();
	}

	void stop()
	{
		// Does nothing when serve was never called.
		if (server != null)
		{
			// Stops at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Ends the screens still open, the two services and the web server. */
	void close()
	{
		for (ActivityController<?> controller : controllers)
		{
			// A screen the test already destroyed is skipped rather than destroyed twice.
			if (! controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		// onDestroy is called directly because these services were built but never started through
		// the system.
		audioService.onDestroy();
		cacheService.onDestroy();
		stop();
	}

	static void idle()
	{
		// Runs every main-looper task that is due now, including LocalBroadcastManager deliveries
		// and posted callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every started service intent, and those they start in turn, delivering broadcasts between.
	 * As on a device, a service takes each intent started so far in onStartCommand, in order, before
	 * an IntentService's worker handles them.
	 */
	void runServices() throws Exception
	{
		// Delivers what the caller posted before any service starts.
		idle();
		// Each pass is one round; intents started during a round wait for the next pass, and the
		// loop ends when none remain.
		while (shadowOf(app).peekNextStartedService() != null)
		{
			// Keeps one instance per service class for this round, in first-start order.
			Map<String, Service> started = new LinkedHashMap<String, Service>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			{
				start(intent, started);
			}
			// The IntentService workers run only after every intent of the round has reached
			// onStartCommand; each service of the round is then destroyed.
			for (Service service : started.values())
			{
				if (service instanceof IntentService)
				{
					shadowOf(worker(service)).idle();
				}
				service.onDestroy();
			}
			// Lets broadcasts the workers sent reach their receivers before the next round.
			idle();
		}
	}

	private void start(Intent intent, Map<String, Service> started) throws Exception
	{
		// Intents must name their component; the class name picks the service.
		String className = intent.getComponent().getClassName();
		// String.valueOf turns a missing action into the text null, which the check below tests
		// for.
		String action = String.valueOf(intent.getAction());
		boolean boundService = className.equals(AudioService.class.getName())
				|| className.equals(AudioCacheService.class.getName());
		if (boundService && (action.equals("null") || action.endsWith(".action.START")))
		{
			// Robolectric records bindService's intent as started too; a bind starts nothing.
			return;
		}
		if (className.equals(AudioService.class.getName()))
		{
			// The long-lived instance takes the intent directly, with no new create.
			audioService.onStartCommand(intent, 0, ++ startId);
		}
		else if (className.equals(AudioCacheService.class.getName()))
		{
			cacheService.onStartCommand(intent, 0, ++ startId);
		}
		else
		{
			Service service = started.get(className);
			if (service == null)
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
				// Built with the first intent of its class in this round, then created.
				service = Robolectric.buildService(cls, intent).create().get();
				if (service instanceof IntentService)
				{
					// Its worker waits until every intent of this round has been started.
					shadowOf(worker(service)).pause();
				}
				started.put(className, service);
			}
			// Later intents of the same class in this round go to the same instance.
			service.onStartCommand(intent, 0, ++ startId);
		}
	}

	private static Looper worker(Service service) throws Exception
	{
		// Reads IntentService's private looper field by reflection, so the harness can pause and
		// idle the worker thread.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		return (Looper) looper.get(service);
	}
}
