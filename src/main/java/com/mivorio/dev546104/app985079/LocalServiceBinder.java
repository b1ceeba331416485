package com.mivorio.dev546104.app985079;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service in this process; it keeps only a weak reference, so a
 * client holding the binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service was collected; check before each use.
	 */
	public final WeakReference<T> serviceReference;

	public LocalServiceBinder( T service )
	{
		serviceReference = new WeakReference<T>( service );
	}
}
