/*
 * Writes the in-memory cache map registered under a file name to that file and reports SAVED or
 * ERROR as a local broadcast. It runs in the foreground with an ongoing notification, and
 * AudioCacheUpdater reuses its startForeground helper.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the cache map stored under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Shared by both cache services, so their foreground notifications use the same id.
	 */
	static final int NOTIFICATION_ID = 0x0CAC4E;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// A service started by startForegroundService must enter the foreground.
	static void startForeground(IntentService service)
	{
		// Called from onCreate, before any request is handled.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR is the default, so a name with no map in memory is answered as an error.
		String action = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_ERROR;
		if (cache != null)
		{
			try
			{
				cache.save(this, filename);
				action = AudioCacheService.AudioCacheSaverReceiver.BROADCAST_SAVED;
			}
			catch (Exception e)
			{
				// The file is removed after a failed write, so no partly written map remains to be
				// loaded.
				deleteFile(filename);
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
