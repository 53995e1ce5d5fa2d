/*
 * Holds one parsed status snapshot of a live stream as fields that never change after
 * construction. A shared all-zero instance with an empty title stands for no status. The
 * constructor turns a null title into an empty one, so getSongTitle never returns null.
 */
package com.mivomex.laguthomasarya;

/**
 * A live stream's status as its server's status page (7.html) gives it.
 */
final class AudioResult
{
	/**
	 * A freshly built result with the same zero values is a different object, so it does not count
	 * as this one.
	 */
	private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	AudioResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared instance that stands for "no status"; callers compare against it by reference.
	 */
	static AudioResult empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}
}
