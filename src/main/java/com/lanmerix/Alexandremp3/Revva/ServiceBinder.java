/*
 * Wraps a service object in a Binder whose getService returns that same object to the clients that
 * bind it.
 */
package com.lanmerix.Alexandremp3.Revva;

import android.os.Binder;

/**
 * Hands a local service to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return this.service;
  }
}
