/*
 * Fills four RalsavikApplication fields from providers passed at construction: an HTTP client, a
 * news update worker, a settings repository and a billing manager. injectMembers asks the
 * providers in a fixed order (client, worker, repository, billing manager). It hands each result
 * to its static setter, which assigns the field. The static setters can be used alone when the
 * caller already holds the object.
 */
package ru.ralsavik.dns.app;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager;
import ru.ralsavik.dns.app.data.repository.SettingsRepository;
import ru.ralsavik.dns.app.services.NewsUpdateWorker;

/**
 * Sets four RalsavikApplication fields by direct assignment, so those fields cannot be private.
 */
public final class RalsavikApplication_MembersInjector implements MembersInjector<RalsavikApplication> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<NewsUpdateWorker> newsUpdateWorkerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<RuStoreBillingManager> ruStoreBillingManagerProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is obtained until
   * injectMembers runs.
   */
  public RalsavikApplication_MembersInjector(Provider<OkHttpClient> okHttpClientProvider,
      Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.newsUpdateWorkerProvider = newsUpdateWorkerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ruStoreBillingManagerProvider = ruStoreBillingManagerProvider;
  }

  /**
   * Static factory that does the same as the constructor but returns the injector typed as the
   * MembersInjector interface.
   */
  public static MembersInjector<RalsavikApplication> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    return new RalsavikApplication_MembersInjector(okHttpClientProvider, newsUpdateWorkerProvider, settingsRepositoryProvider, ruStoreBillingManagerProvider);
  }

  @Override
  public void injectMembers(RalsavikApplication instance) {
    // Each field is set right after its own get() returns. If a later provider throws, the fields
    // already assigned stay set and the remaining ones keep their previous values.
    injectOkHttpClient(instance, okHttpClientProvider.get());
    injectNewsUpdateWorker(instance, newsUpdateWorkerProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectRuStoreBillingManager(instance, ruStoreBillingManagerProvider.get());
  }

  public static void injectOkHttpClient(RalsavikApplication instance, OkHttpClient okHttpClient) {
    instance.okHttpClient = okHttpClient;
  }

  public static void injectNewsUpdateWorker(RalsavikApplication instance,
      NewsUpdateWorker newsUpdateWorker) {
    instance.newsUpdateWorker = newsUpdateWorker;
  }

  public static void injectSettingsRepository(RalsavikApplication instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectRuStoreBillingManager(RalsavikApplication instance,
      RuStoreBillingManager ruStoreBillingManager) {
    instance.ruStoreBillingManager = ruStoreBillingManager;
  }
}
