package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * A second way to build NewsCheckerWorker, through its nested Factory interface. It uses the same
 * delegate, so both paths build workers the same way.
 */
public final class NewsCheckerWorker_Factory_Impl implements NewsCheckerWorker.Factory {
  private final NewsCheckerWorker_Factory delegateFactory;

  NewsCheckerWorker_Factory_Impl(NewsCheckerWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public NewsCheckerWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<NewsCheckerWorker.Factory> create(NewsCheckerWorker_Factory delegateFactory) {
    return InstanceFactory.create(new NewsCheckerWorker_Factory_Impl(delegateFactory));
  }
}
