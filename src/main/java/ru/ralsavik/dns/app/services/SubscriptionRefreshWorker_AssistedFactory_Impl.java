package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Passes the Context and WorkerParameters through to SubscriptionRefreshWorker_Factory, which adds
 * the billing manager.
 */
public final class SubscriptionRefreshWorker_AssistedFactory_Impl implements SubscriptionRefreshWorker_AssistedFactory {
  private final SubscriptionRefreshWorker_Factory delegateFactory;

  SubscriptionRefreshWorker_AssistedFactory_Impl(SubscriptionRefreshWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SubscriptionRefreshWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<SubscriptionRefreshWorker_AssistedFactory> create(
      SubscriptionRefreshWorker_Factory delegateFactory) {
    // InstanceFactory always hands back this same impl object.
    return InstanceFactory.create(new SubscriptionRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }
}
