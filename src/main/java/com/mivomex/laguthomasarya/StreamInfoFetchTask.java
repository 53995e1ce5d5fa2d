/*
 * Reads artist, album and year for the path or address given as the first task parameter, on the
 * background thread. The result, or null on failure, goes to the callback on the main thread.
 */
package com.mivomex.laguthomasarya;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track that is not an asset, from its path or address; an unreadable track
 * gives null.
 */
final class StreamInfoFetchTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	StreamInfoFetchTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first parameter is read; setDataSource throws a RuntimeException for a
			// source it cannot open.
			retriever.setDataSource(paths[0]);
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs after both the return and the catch, so the retriever is released on every
			// path.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// AsyncTask calls this only if the task was not cancelled, so a cancelled fetch never
		// reaches the callback.
		callback.onTrackInfo(info);
	}
}
