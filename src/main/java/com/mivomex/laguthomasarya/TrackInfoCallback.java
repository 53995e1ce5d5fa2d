/*
 * Callback through which a tag fetch hands its finished result to the screen.
 */
package com.mivomex.laguthomasarya;

/**
 * Receives the tags read from an asset or a file, or null when they could not be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
