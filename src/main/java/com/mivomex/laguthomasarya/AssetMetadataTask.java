/*
 * Does the metadata work in doInBackground and passes the TrackInfo, or null, to the callback in
 * onPostExecute.
 */
package com.mivomex.laguthomasarya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its AssetFileDescriptor, which it closes; an unreadable asset
 * gives null.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds)
	{
		// Only the first descriptor is used; an empty argument list throws here, before the try
		// block.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out the asset's bytes within the larger file the
			// descriptor points into.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs on every path, so the retriever and descriptor are freed even when
			// setDataSource fails.
			release(retriever);
			try
			{
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
