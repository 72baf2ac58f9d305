/*
 * Builds SubscriptionRefreshWorker objects: get() combines a Context and WorkerParameters supplied
 * by the caller with a RuStoreBillingManager fetched from the stored provider, and hands all three
 * to newInstance.
 */
package ru.ralsavik.dns.app.services;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import ru.ralsavik.dns.app.data.billing.RuStoreBillingManager;

/**
 * It does not implement Factory, whose get() takes no arguments; the two per-call values cannot
 * come from a provider, so callers must pass them in.
 */
public final class SubscriptionRefreshWorker_Factory {
  private final Provider<RuStoreBillingManager> billingManagerProvider;

  public SubscriptionRefreshWorker_Factory(Provider<RuStoreBillingManager> billingManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
  }

  public SubscriptionRefreshWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, billingManagerProvider.get());
  }

  public static SubscriptionRefreshWorker_Factory create(
      Provider<RuStoreBillingManager> billingManagerProvider) {
    return new SubscriptionRefreshWorker_Factory(billingManagerProvider);
  }

  public static SubscriptionRefreshWorker newInstance(Context context, WorkerParameters params,
      RuStoreBillingManager billingManager) {
    return new SubscriptionRefreshWorker(context, params, billingManager);
  }
}
