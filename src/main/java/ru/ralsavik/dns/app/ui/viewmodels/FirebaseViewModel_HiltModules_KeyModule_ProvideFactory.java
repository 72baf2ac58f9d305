package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FirebaseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static FirebaseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide() returns null, so a null key never gets into the set.
    return Preconditions.checkNotNullFromProvides(FirebaseViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Stateless, so one instance serves every caller. Class initialization creates it on first use,
   * and this is thread-safe.
   */
  private static final class InstanceHolder {
    private static final FirebaseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FirebaseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
