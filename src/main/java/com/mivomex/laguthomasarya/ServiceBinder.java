/*
 * Lets a bound client reach the service object itself through the binder.
 */
package com.mivomex.laguthomasarya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the audio and cache services; it only carries the service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// The reference is weak, so the binder never keeps the service alive, and get() returns
		// null once the service is collected.
		serviceRef = new WeakReference<T>(service);
	}
}
