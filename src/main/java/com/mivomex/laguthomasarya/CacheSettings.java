/*
 * Process-wide static flags, both on by default. They are read through the getters and changed by
 * writing the public fields directly, and nothing here saves them.
 */
package com.mivomex.laguthomasarya;

/**
 * The cache settings: whether tracks may be kept in and played from the cache, and whether queued
 * tracks may be downloaded.
 */
public class CacheSettings
{
	public static boolean enabled = true;
	public static boolean downloadEnabled = true;

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static boolean isDownloadEnabled()
	{
		return downloadEnabled;
	}
}
