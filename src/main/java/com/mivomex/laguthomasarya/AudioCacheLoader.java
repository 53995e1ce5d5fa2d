/*
 * Runs each load request on the service's worker thread and makes the map read from disk available
 * through AudioCacheService. A missing name or file is answered FILE_NOT_FOUND without reading.
 * Any exception while reading or storing becomes ERROR.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads the cache map saved in the app's file FILENAME, stores it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
		String action;
		// getFileStreamPath resolves the name in the app's files directory, where openFileInput
		// reads.
		if (filename == null || filename.length() <= 0 || ! getFileStreamPath(filename).exists())
		{
			action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND;
		}
		else
		{
			try
			{
				// putCache is reached only after a complete read, so a failed read stores nothing.
				AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
				action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_LOADED;
			}
			catch (Exception e)
			{
				action = AudioCacheService.AudioCacheLoaderReceiver.BROADCAST_ERROR;
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is echoed back, so a receiver can match the reply to its
		// request.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
