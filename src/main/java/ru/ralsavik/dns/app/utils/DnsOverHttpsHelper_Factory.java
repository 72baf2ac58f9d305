/*
 * Dagger factory for DnsOverHttpsHelper. It keeps a Context provider and, on each get(), resolves
 * that provider and builds a new helper through newInstance.
 */
package ru.ralsavik.dns.app.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DnsOverHttpsHelper_Factory implements Factory<DnsOverHttpsHelper> {
  private final Provider<Context> contextProvider;

  public DnsOverHttpsHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DnsOverHttpsHelper get() {
    // The constructor does not check the provider, so a null provider only fails here, with a
    // NullPointerException.
    return newInstance(contextProvider.get());
  }

  public static DnsOverHttpsHelper_Factory create(Provider<Context> contextProvider) {
    return new DnsOverHttpsHelper_Factory(contextProvider);
  }

  public static DnsOverHttpsHelper newInstance(Context context) {
    return new DnsOverHttpsHelper(context);
  }
}
