/*
 * Dagger factory for VpnModeManager, which needs a Context, a ProxyPacService, a SharedPreferences
 * instance and the SettingsRepository. The four providers are stored unchanged at construction.
 * They are resolved only inside get(), once per provider per call, so building the factory
 * triggers no dependency creation. newInstance is the single place that calls the VpnModeManager
 * constructor and serves both get() and callers that already hold the four values.
 */
package ru.ralsavik.dns.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.network.ProxyPacService;
import ru.ralsavik.dns.app.data.repository.SettingsRepository;

public final class VpnModeManager_Factory implements Factory<VpnModeManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ProxyPacService> proxyPacServiceProvider;

  /**
   * SharedPreferences comes from its own provider rather than from the Context, so the binding
   * that supplies it decides which preferences instance is injected.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public VpnModeManager_Factory(Provider<Context> contextProvider,
      Provider<ProxyPacService> proxyPacServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.proxyPacServiceProvider = proxyPacServiceProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public VpnModeManager get() {
    // The arguments follow the constructor order: context, PAC service, preferences, repository.
    return newInstance(contextProvider.get(), proxyPacServiceProvider.get(), sharedPreferencesProvider.get(), settingsRepositoryProvider.get());
  }

  public static VpnModeManager_Factory create(Provider<Context> contextProvider,
      Provider<ProxyPacService> proxyPacServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new VpnModeManager_Factory(contextProvider, proxyPacServiceProvider, sharedPreferencesProvider, settingsRepositoryProvider);
  }

  public static VpnModeManager newInstance(Context context, ProxyPacService proxyPacService,
      SharedPreferences sharedPreferences, SettingsRepository settingsRepository) {
    return new VpnModeManager(context, proxyPacService, sharedPreferences, settingsRepository);
  }
}
