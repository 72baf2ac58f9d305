/*
 * Builds NewsUpdateWorker objects in two steps: the constructor receives a Context and a
 * WorkManager, and then the RssService is written into the worker's field through
 * NewsUpdateWorker_MembersInjector.
 */
package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.network.RssService;

public final class NewsUpdateWorker_Factory implements Factory<NewsUpdateWorker> {
  private final Provider<Context> contextProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<RssService> rssServiceProvider;

  public NewsUpdateWorker_Factory(Provider<Context> contextProvider,
      Provider<WorkManager> workManagerProvider, Provider<RssService> rssServiceProvider) {
    this.contextProvider = contextProvider;
    this.workManagerProvider = workManagerProvider;
    this.rssServiceProvider = rssServiceProvider;
  }

  @Override
  public NewsUpdateWorker get() {
    // The worker must exist before its field can be set, so construction comes first; until the
    // next line runs, its rssService field is unset.
    NewsUpdateWorker instance = newInstance(contextProvider.get(), workManagerProvider.get());
    NewsUpdateWorker_MembersInjector.injectRssService(instance, rssServiceProvider.get());
    return instance;
  }

  public static NewsUpdateWorker_Factory create(Provider<Context> contextProvider,
      Provider<WorkManager> workManagerProvider, Provider<RssService> rssServiceProvider) {
    return new NewsUpdateWorker_Factory(contextProvider, workManagerProvider, rssServiceProvider);
  }

  /**
   * A worker built here directly has no rssService until the caller sets it, for example with
   * NewsUpdateWorker_MembersInjector.injectRssService.
   */
  public static NewsUpdateWorker newInstance(Context context, WorkManager workManager) {
    return new NewsUpdateWorker(context, workManager);
  }
}
