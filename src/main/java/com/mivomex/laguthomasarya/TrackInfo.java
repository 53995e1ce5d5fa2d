/*
 * Holds a track's artist, album and year as read from its tags.
 */
package com.mivomex.laguthomasarya;

/**
 * The tags of a track; a missing tag is null.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
