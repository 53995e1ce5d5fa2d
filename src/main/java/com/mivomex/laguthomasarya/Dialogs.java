/*
 * A holder that cannot be instantiated (its constructor is private) for the callback through which
 * a status page fetch reports either a parsed result or a failure code.
 */
package com.mivomex.laguthomasarya;

/**
 * Holds the callback of the live stream status fetch (MetadataFetchTask).
 */
final class Dialogs
{
	private Dialogs()
	{
	}

	interface AudioCallback
	{
		/**
		 * The parsed status page, or null when the page failed (onError is called first).
		 */
		void onResult(AudioResult result);

		/**
		 * The stream address whose status page failed: cause -1 it could not be read, -3 it was
		 * not a status page.
		 */
		void onError(String html, int cause);
	}
}
