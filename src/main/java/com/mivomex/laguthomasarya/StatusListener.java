/*
 * Callback that receives a cache record's address and its new state each time the state changes.
 */
package com.mivomex.laguthomasarya;

/**
 * Told of every state change of a cache record.
 */
public interface StatusListener
{
	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
