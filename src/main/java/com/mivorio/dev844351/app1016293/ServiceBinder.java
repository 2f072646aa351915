/*
 * Gives a local client the service through a weak reference, so the binder never keeps the service
 * alive and get() can return null.
 */
package com.mivorio.dev844351.app1016293;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service instance.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
