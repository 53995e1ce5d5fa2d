/*
 * Turns a millisecond count into clock text for the player's time labels.
 */
package com.mivomex.laguthomasarya;

/**
 * Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter
{
	public static String format(int millis)
	{
		// Negative input counts as 0 and partial seconds are cut off, e.g. 3,725,000 ms gives 3725
		// s and so 1:02:05, while 65,000 ms gives 1:05.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		return (hours > 0)
				? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}
}
