/*
 * Records one finished download in a cache map and writes the map back to its file, all on the
 * service's worker thread. It reuses AudioCacheSaver's foreground notification. The reply copies
 * every extra of the request.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the one in
 * memory, else the saved one, else a new one) and saves it. Answers SAVED or ERROR with the
 * request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivomex.laguthomasarya.extra.KEY");
		String path = intent.getStringExtra("com.mivomex.laguthomasarya.extra.PATH");
		String action = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_ERROR;
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				// A map read from disk or created here is registered with putCache, so later
				// requests for the same file reuse it.
				cache = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
				AudioCacheService.putCache(filename, cache);
			}
			// Only the last path segment is kept, since getFilePath joins it with the cache
			// folder: "/x/audio/ab.mp3" stores "ab.mp3". A missing PATH throws here and is
			// answered with ERROR.
			cache.setFilename(key, new File(path).getName());
			cache.setDownloaded(key, true);
			// setDownloaded and setStatus each notify the map's listener when they change
			// something.
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// Saved after every update; an exception from any step above also ends in ERROR.
			cache.save(this, filename);
			action = AudioCacheService.AudioCacheUpdaterReceiver.BROADCAST_SAVED;
		}
		catch (Exception e)
		{
			// answered with ERROR
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
