/*
 * A serializable cache record for one track, holding its state, downloaded flag, file name and
 * saved position. copy returns a separate snapshot, so a caller can change it without altering the
 * stored record.
 */
package com.mivomex.laguthomasarya;

import java.io.Serializable;

/**
 * One record of the audio cache: what is happening to a track and the file it was downloaded to.
 */
public class CacheItem implements Serializable
{
	/**
	 * Set explicitly so serialized records keep the same version id across builds.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	// name of the downloaded file inside the cache folder
	public String fileName = "";
	// stored playback position
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.downloaded = downloaded;
		item.state = state;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
