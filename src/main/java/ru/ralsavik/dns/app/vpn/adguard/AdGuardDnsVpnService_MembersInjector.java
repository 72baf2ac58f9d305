/*
 * Fills the settingsRepository field of an AdGuardDnsVpnService that already exists, setting the
 * dependency by field assignment instead of through a constructor.
 */
package ru.ralsavik.dns.app.vpn.adguard;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.repository.SettingsRepository;

public final class AdGuardDnsVpnService_MembersInjector implements MembersInjector<AdGuardDnsVpnService> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public AdGuardDnsVpnService_MembersInjector(
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  public static MembersInjector<AdGuardDnsVpnService> create(
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new AdGuardDnsVpnService_MembersInjector(settingsRepositoryProvider);
  }

  @Override
  public void injectMembers(AdGuardDnsVpnService instance) {
    // This must run before the service reads settingsRepository, because until then the field
    // keeps its earlier value.
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
  }

  public static void injectSettingsRepository(AdGuardDnsVpnService instance,
      SettingsRepository settingsRepository) {
    // Direct assignment from this class requires the field to be non-private and visible within
    // this package.
    instance.settingsRepository = settingsRepository;
  }
}
