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
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the device's part that Robolectric leaves out: one running AudioService and AudioCacheService
 * that bindService connects to (the cache by its intent, the player for the rest) and started intents reach, each started IntentService run on its
 * intent, and web addresses served on loopback. {@link #close} ends what a test started: its
 * screens and services leave no receivers behind for the next test.
 */
final class DeviceHost
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	final Map<String, byte[]> pages = new HashMap<String, byte[]>();
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private HttpServer server;
	private int startId;

	DeviceHost()
	{
		// As on a device: temporary files go to the app's cache folder, and a new process holds no
		// cache in memory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		AudioCacheService.putCache("audio_cache.dat", null);
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Serves pages on http://localhost:port/path. */
	void serve(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
			{
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	void stop()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Hands an intent to an IntentService's worker, as its thread would. */
	static void handle(Service service, Intent intent) throws Exception
	{
		Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** Ends the screens still open, the two services and the web server. */
	void close()
	{
		for (ActivityController<?> controller : controllers)
		{
			if (! controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
			}
		}
		audioService.onDestroy();
		cacheService.onDestroy();
		stop();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every started service intent, and those they start in turn, delivering broadcasts between. */
	void runServices() throws Exception
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			run(intent);
			idle();
		}
	}

	void run(Intent intent) throws Exception
	{
		String className = intent.getComponent().getClassName();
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
			audioService.onStartCommand(intent, 0, ++ startId);
		}
		else if (className.equals(AudioCacheService.class.getName()))
		{
			cacheService.onStartCommand(intent, 0, ++ startId);
		}
		else
		{
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
			Service service = Robolectric.buildService(cls, intent).create().get();
			if (service instanceof IntentService)
			{
				handle(service, intent);
			}
			else
			{
				service.onStartCommand(intent, 0, ++ startId);
			}
			service.onDestroy();
		}
	}
}
