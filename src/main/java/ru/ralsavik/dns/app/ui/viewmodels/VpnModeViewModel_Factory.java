/*
 * Dagger factory that builds a VpnModeViewModel from one VpnModeManager provider. get() resolves
 * the provider on each call and passes the result through newInstance to the constructor.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.utils.VpnModeManager;

public final class VpnModeViewModel_Factory implements Factory<VpnModeViewModel> {
  private final Provider<VpnModeManager> vpnModeManagerProvider;

  public VpnModeViewModel_Factory(Provider<VpnModeManager> vpnModeManagerProvider) {
    this.vpnModeManagerProvider = vpnModeManagerProvider;
  }

  @Override
  public VpnModeViewModel get() {
    // Every call returns a new view model, which can share one manager if its provider is bound
    // that way.
    return newInstance(vpnModeManagerProvider.get());
  }

  public static VpnModeViewModel_Factory create(
      Provider<VpnModeManager> vpnModeManagerProvider) {
    return new VpnModeViewModel_Factory(vpnModeManagerProvider);
  }

  public static VpnModeViewModel newInstance(VpnModeManager vpnModeManager) {
    return new VpnModeViewModel(vpnModeManager);
  }
}
