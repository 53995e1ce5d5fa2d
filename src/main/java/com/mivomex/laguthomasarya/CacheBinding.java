/*
 * Declares the cache calls that screens make on the bound cache service, keyed by a track's source
 * uri. They cover reading records and file paths, changing a record's status and progress,
 * starting, cancelling or deleting downloads, and switching or merging cache files by name.
 */
package com.mivomex.laguthomasarya;

import android.app.PendingIntent;

/**
 * The cache calls the screens make on the bound AudioCacheService.
 */
public interface CacheBinding
{
	boolean hasEntry(String fromUri);

	CacheItem getItem(String fromUri);

	String getFilePath(String fromUri);

	void setStatus(String from, CacheItem.CacheState status);

	void setDownloaded(String from, boolean isDownloaded);

	void setProgress2(String from, int progress);

	boolean download(String fromUri, boolean overWriteIfExists, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteFile(String fromUri);

	void switchTo(String filename);

	void mergeAndDelete(String filename);
}
