/*
 * Builds SettingsViewModel objects for Dagger from five providers that are stored at construction
 * and left unresolved until get() runs. Each get() call asks every provider for one value and
 * passes the five values to newInstance, which is the only place that calls the view model
 * constructor. create gives the same result as the public constructor. Code that already holds the
 * dependencies can call newInstance directly and bypass the providers.
 */
package ru.ralsavik.dns.app.ui.viewmodels;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager;
import ru.ralsavik.dns.app.data.repository.SettingsRepository;
import ru.ralsavik.dns.app.domain.repository.NewsRepository;
import ru.ralsavik.dns.app.services.NewsUpdateWorker;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Only the provider reference is kept here, so building the factory creates no repository; a
   * null provider passed in would fail later, with a NullPointerException inside get().
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<NewsUpdateWorker> newsUpdateWorkerProvider;

  private final Provider<RuStoreBillingManager> ruStoreBillingManagerProvider;

  private final Provider<NewsRepository> newsRepositoryProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> appContextProvider, Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider,
      Provider<NewsRepository> newsRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.appContextProvider = appContextProvider;
    this.newsUpdateWorkerProvider = newsUpdateWorkerProvider;
    this.ruStoreBillingManagerProvider = ruStoreBillingManagerProvider;
    this.newsRepositoryProvider = newsRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The providers are queried left to right in the constructor's parameter order. A new view
    // model is built on each call, but whether each dependency is new or shared depends on how its
    // provider is bound. The factory itself caches nothing between calls.
    return newInstance(settingsRepositoryProvider.get(), appContextProvider.get(), newsUpdateWorkerProvider.get(), ruStoreBillingManagerProvider.get(), newsRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> appContextProvider, Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider,
      Provider<NewsRepository> newsRepositoryProvider) {
    return new SettingsViewModel_Factory(settingsRepositoryProvider, appContextProvider, newsUpdateWorkerProvider, ruStoreBillingManagerProvider, newsRepositoryProvider);
  }

  public static SettingsViewModel newInstance(SettingsRepository settingsRepository,
      Context appContext, NewsUpdateWorker newsUpdateWorker,
      RuStoreBillingManager ruStoreBillingManager, NewsRepository newsRepository) {
    return new SettingsViewModel(settingsRepository, appContext, newsUpdateWorker, ruStoreBillingManager, newsRepository);
  }
}
