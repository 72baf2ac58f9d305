/*
 * Fills two MainActivity fields, a news update worker and a billing manager, from the two
 * providers kept at construction. injectMembers asks each provider in turn, news worker first, and
 * hands the result to a static setter that assigns the field directly. Those setters can also be
 * called alone with an object already in hand.
 */
package ru.ralsavik.dns.app;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager;
import ru.ralsavik.dns.app.services.NewsUpdateWorker;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<NewsUpdateWorker> newsUpdateWorkerProvider;

  private final Provider<RuStoreBillingManager> ruStoreBillingManagerProvider;

  public MainActivity_MembersInjector(Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    this.newsUpdateWorkerProvider = newsUpdateWorkerProvider;
    this.ruStoreBillingManagerProvider = ruStoreBillingManagerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<NewsUpdateWorker> newsUpdateWorkerProvider,
      Provider<RuStoreBillingManager> ruStoreBillingManagerProvider) {
    return new MainActivity_MembersInjector(newsUpdateWorkerProvider, ruStoreBillingManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get() runs on every injection, so whether a second injection gets the same object depends on
    // the provider.
    injectNewsUpdateWorker(instance, newsUpdateWorkerProvider.get());
    injectRuStoreBillingManager(instance, ruStoreBillingManagerProvider.get());
  }

  public static void injectNewsUpdateWorker(MainActivity instance,
      NewsUpdateWorker newsUpdateWorker) {
    instance.newsUpdateWorker = newsUpdateWorker;
  }

  public static void injectRuStoreBillingManager(MainActivity instance,
      RuStoreBillingManager ruStoreBillingManager) {
    instance.ruStoreBillingManager = ruStoreBillingManager;
  }
}
