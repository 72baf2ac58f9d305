package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AiServicesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static AiServicesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide() returns null, so a null key never gets into the set.
    return Preconditions.checkNotNullFromProvides(AiServicesViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * One shared instance is enough because the factory holds no state. The holder creates it on
   * first use, and this is thread-safe.
   */
  private static final class InstanceHolder {
    private static final AiServicesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiServicesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
