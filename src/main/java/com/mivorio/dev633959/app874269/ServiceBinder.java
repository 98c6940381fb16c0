package com.mivorio.dev633959.app874269;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; they take the service from it with
 * {@code serviceRef.get()}, which gives null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
