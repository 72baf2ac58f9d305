/*
 * Builds NewsCheckerWorker objects from two kinds of input: the NewsRepository, SettingsRepository
 * and OkHttpClient come from providers held since construction, while the Context and
 * WorkerParameters are passed in on each call to get(). It does not implement Factory, whose get()
 * takes no arguments, so callers must supply the context and parameters themselves.
 */
package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.ralsavik.dns.app.data.repository.SettingsRepository;
import ru.ralsavik.dns.app.domain.repository.NewsRepository;

public final class NewsCheckerWorker_Factory {
  private final Provider<NewsRepository> newsRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public NewsCheckerWorker_Factory(Provider<NewsRepository> newsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.newsRepositoryProvider = newsRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  /**
   * Each call fetches all three dependencies from their providers in argument order and then
   * builds a new worker around the caller's context and parameters; nothing is cached between
   * calls, so two calls give two distinct workers.
   */
  public NewsCheckerWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, newsRepositoryProvider.get(), settingsRepositoryProvider.get(), okHttpClientProvider.get());
  }

  public static NewsCheckerWorker_Factory create(Provider<NewsRepository> newsRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new NewsCheckerWorker_Factory(newsRepositoryProvider, settingsRepositoryProvider, okHttpClientProvider);
  }

  public static NewsCheckerWorker newInstance(Context appContext, WorkerParameters params,
      NewsRepository newsRepository, SettingsRepository settingsRepository,
      OkHttpClient okHttpClient) {
    return new NewsCheckerWorker(appContext, params, newsRepository, settingsRepository, okHttpClient);
  }
}
