/*
 * An atomic counter starting at 1000. Each next() returns a new value, 1001 first, and values stay
 * distinct within the process until the int wraps.
 */
package com.mivomex.laguthomasarya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents and notifications.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
