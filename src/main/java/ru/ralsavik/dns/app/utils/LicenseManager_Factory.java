/*
 * Supplies LicenseManager instances to Dagger by combining a Context, the SettingsRepository and
 * an OkHttpClient, each taken from its own provider. The constructor and create only store the
 * three providers. get() resolves all three once per call, in that order, and hands them to
 * newInstance. newInstance is also the entry point for code that builds the manager by hand.
 */
package ru.ralsavik.dns.app.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.ralsavik.dns.app.data.repository.SettingsRepository;

public final class LicenseManager_Factory implements Factory<LicenseManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public LicenseManager_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public LicenseManager get() {
    // Each call yields a separate LicenseManager. The client and repository are fresh or shared
    // according to their own provider bindings.
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), okHttpClientProvider.get());
  }

  public static LicenseManager_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new LicenseManager_Factory(contextProvider, settingsRepositoryProvider, okHttpClientProvider);
  }

  public static LicenseManager newInstance(Context context,
      SettingsRepository settingsRepository, OkHttpClient okHttpClient) {
    return new LicenseManager(context, settingsRepository, okHttpClient);
  }
}
