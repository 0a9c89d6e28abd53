/*
 * A client holding the binder does not keep the service alive; get() returns null once the service
 * has been collected.
 */
package com.qualalio.nissasabyanmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
