package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DnsStatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DnsStatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide() returns null, so a null key never gets into the set.
    return Preconditions.checkNotNullFromProvides(DnsStatusViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The factory is stateless, so a single instance is shared. It is created lazily and
   * thread-safely during class initialization.
   */
  private static final class InstanceHolder {
    private static final DnsStatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DnsStatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
