/*
 * Builds AiServicesViewModel instances for Dagger's Factory interface from three providers: a
 * SettingsRepository, a BillingManager and a RuStoreBillingManager. The constructor and create()
 * only store the providers. Nothing is resolved until get() runs, which asks all three for a value
 * and hands them to newInstance, and newInstance calls the view model constructor.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.billing.BillingManager;
import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager;
import ru.ralsavik.dns.app.data.repository.SettingsRepository;

public final class AiServicesViewModel_Factory implements Factory<AiServicesViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<RuStoreBillingManager> ruStoreBillingManagerProvider;

  public AiServicesViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.billingManagerProvider = billingManagerProvider;
    this.ruStoreBillingManagerProvider = ruStoreBillingManagerProvider;
  }

  /**
   * Returns a new view model on every call. Java evaluates arguments left to right, so the
   * settings, billing and RuStore providers are asked in that order. A null provider fails only
   * here, with a NullPointerException.
   */
  @Override
  public AiServicesViewModel get() {
    return newInstance(settingsRepositoryProvider.get(), billingManagerProvider.get(), ruStoreBillingManagerProvider.get());
  }

  public static AiServicesViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<BillingManager> billingManagerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    return new AiServicesViewModel_Factory(settingsRepositoryProvider, billingManagerProvider, ruStoreBillingManagerProvider);
  }

  public static AiServicesViewModel newInstance(SettingsRepository settingsRepository,
      BillingManager billingManager, RuStoreBillingManager ruStoreBillingManager) {
    return new AiServicesViewModel(settingsRepository, billingManager, ruStoreBillingManager);
  }
}
