/*
 * An IntentService that runs download requests one at a time on its worker thread. It writes to
 * TO_PATH plus ".part" and renames that over the target only after the whole body is read.
 * onStartCommand records a cancel in cancelTimes on the main thread as soon as it arrives, so a
 * running download sees it between reads, and the cancel intent is then queued in turn.
 * isCancelled compares the cancel's timestamp with the request's, so a cancel stops only requests
 * made before it.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports by local broadcast: DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. Each reply carries the request's extras. CANCEL stops a
 * running or waiting download of the URI that was requested before it.
 */
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivomex.laguthomasarya.FileDownloader.action.CANCEL";

	// time of the last cancel per URI, noted as it arrives so a running download sees it
	private static final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
			if (fromUri != null)
			{
				// A cancel without TIMESTAMP uses its arrival time, so it stops every request
				// already made for the URI. A later cancel for the same URI overwrites the earlier
				// time.
				cancelTimes.put(fromUri, intent.getLongExtra("com.mivomex.laguthomasarya.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
		if (fromUri == null || fromUri.length() <= 0)
		{
			return;
		}
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// no download took the cancel: report it so a queued record is cleared
			if (cancelTimes.remove(fromUri) != null)
			{
				broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, intent);
			}
			return;
		}
		download(intent, fromUri);
	}

	private boolean isCancelled(String fromUri, long requested)
	{
		Long cancelled = cancelTimes.get(fromUri);
		if (cancelled == null)
		{
			return false;
		}
		// The two-argument remove drops the entry only if it still holds this time, so a newer
		// cancel stored meanwhile survives. Either way this cancel is used up: an older one is
		// dropped even though it stops nothing.
		cancelTimes.remove(fromUri, cancelled);
		// an older cancel does not stop a newer request
		return cancelled >= requested;
	}

	private void download(Intent request, String fromUri)
	{
		// A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
		long requested = request.getLongExtra("com.mivomex.laguthomasarya.extra.TIMESTAMP", 0);
		String toPath = request.getStringExtra("com.mivomex.laguthomasarya.extra.TO_PATH");
		if (toPath == null || toPath.length() <= 0)
		{
			broadcastError(request, "no target path");
			return;
		}
		if (isCancelled(fromUri, requested))
		{
			broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, request);
			return;
		}
		File target = new File(toPath);
		broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADING, request);

		// Bytes go to a .part file, so a partial or cancelled download never sits at TO_PATH.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.mivomex.laguthomasarya.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(request, "HTTP " + code + " " + fromUri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> notAccepted = request.getStringArrayListExtra("com.mivomex.laguthomasarya.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lowercased: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg". The listed types must be lowercase to match.
			if (type != null && notAccepted != null && notAccepted.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcastError(request, "unacceptable content type " + type);
				return;
			}
			// getContentLength is -1 when the length is unknown; progress then reports the bytes
			// read so far as the total.
			long total = connection.getContentLength();
			long read = 0;
			long lastReport = 0;
			File folder = target.getParentFile();
			if (folder != null)
			{
				folder.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled(fromUri, requested))
					{
						out.close();
						part.delete();
						broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_CANCELLED, request);
						return;
					}
					out.write(buffer, 0, count);
					read += count;
					long now = System.currentTimeMillis();
					// Progress goes out at most every 500 ms. lastReport starts at 0, so the first
					// chunk always reports.
					if (now - lastReport >= 500)
					{
						lastReport = now;
						Intent progress = reply(AudioCacheService.FileDownloaderReceiver.BROADCAST_PROGRESS, request);
						progress.putExtra("com.mivomex.laguthomasarya.extra.PROGRESS_BYTES", read);
						progress.putExtra("com.mivomex.laguthomasarya.extra.TOTAL_BYTES", total > 0 ? total : read);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// An existing target is deleted first because renameTo may not replace it. If either
			// step fails, the part file is removed and an error is sent.
			if ((target.exists() && ! target.delete()) || ! part.renameTo(target))
			{
				part.delete();
				broadcastError(request, "unable to write " + toPath);
				return;
			}
			broadcast(AudioCacheService.FileDownloaderReceiver.BROADCAST_DOWNLOADED, request);
		}
		catch (IOException | RuntimeException e)
		{
			// Any I/O or runtime failure, including a malformed URL, drops the part file and
			// reports the exception text.
			part.delete();
			broadcastError(request, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent reply(String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras back lets receivers match replies to requests by FROM_URI,
		// TO_PATH and any extra of their own.
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String action, Intent request)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
	}

	private void broadcastError(Intent request, String message)
	{
		Intent intent = reply(AudioCacheService.FileDownloaderReceiver.BROADCAST_ERROR, request);
		intent.putExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
