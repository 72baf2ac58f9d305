package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VpnModeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static VpnModeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so one instance from the lazily loaded holder class serves every
    // caller.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Fails at once with an exception if provide() ever returns null, rather than passing null on.
    return Preconditions.checkNotNullFromProvides(VpnModeViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final VpnModeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VpnModeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
