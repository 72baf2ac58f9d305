package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Forwards the assisted Context and WorkerParameters to NewsCheckerWorker_Factory, which adds the
 * injected dependencies.
 */
public final class NewsCheckerWorker_AssistedFactory_Impl implements NewsCheckerWorker_AssistedFactory {
  private final NewsCheckerWorker_Factory delegateFactory;

  NewsCheckerWorker_AssistedFactory_Impl(NewsCheckerWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public NewsCheckerWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<NewsCheckerWorker_AssistedFactory> create(
      NewsCheckerWorker_Factory delegateFactory) {
    // Wrapped in InstanceFactory, so every get() returns this same impl object.
    return InstanceFactory.create(new NewsCheckerWorker_AssistedFactory_Impl(delegateFactory));
  }
}
