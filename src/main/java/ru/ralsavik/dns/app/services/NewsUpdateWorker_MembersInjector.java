/*
 * Fills the rssService field of an already built NewsUpdateWorker, either with a value from the
 * stored provider through injectMembers or with one passed straight to the static
 * injectRssService.
 */
package ru.ralsavik.dns.app.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.network.RssService;

public final class NewsUpdateWorker_MembersInjector implements MembersInjector<NewsUpdateWorker> {
  private final Provider<RssService> rssServiceProvider;

  public NewsUpdateWorker_MembersInjector(Provider<RssService> rssServiceProvider) {
    this.rssServiceProvider = rssServiceProvider;
  }

  public static MembersInjector<NewsUpdateWorker> create(Provider<RssService> rssServiceProvider) {
    return new NewsUpdateWorker_MembersInjector(rssServiceProvider);
  }

  @Override
  public void injectMembers(NewsUpdateWorker instance) {
    injectRssService(instance, rssServiceProvider.get());
  }

  public static void injectRssService(NewsUpdateWorker instance, RssService rssService) {
    // The field is assigned directly, so it must be visible from this package; a second call
    // overwrites the earlier value.
    instance.rssService = rssService;
  }
}
