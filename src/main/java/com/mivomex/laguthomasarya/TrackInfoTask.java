/*
 * Base class for the tag fetch tasks, giving them a common type and two helpers. readTags builds a
 * TrackInfo from a prepared retriever, and release frees the retriever without throwing.
 */
package com.mivomex.laguthomasarya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track info fetches (stream status page, asset tags, file tags), so a screen
 * can hold and cancel the one that is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * The tags of a retriever whose data source is set.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		// Each extractMetadata call returns null for a tag the source lacks, so any field can be
		// null.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// The IOException from release is only logged, so callers can release in a finally
			// block without handling it.
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
