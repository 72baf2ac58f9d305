/*
 * Creates DnsStatusViewModel instances, which need no dependencies, and create() returns one
 * shared factory.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

public final class DnsStatusViewModel_Factory implements Factory<DnsStatusViewModel> {
  @Override
  public DnsStatusViewModel get() {
    return newInstance();
  }

  public static DnsStatusViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DnsStatusViewModel newInstance() {
    return new DnsStatusViewModel();
  }

  /**
   * The JVM initializes this holder class on first use, so INSTANCE is created lazily and only
   * once.
   */
  private static final class InstanceHolder {
    private static final DnsStatusViewModel_Factory INSTANCE = new DnsStatusViewModel_Factory();
  }
}
