package ru.ralsavik.dns.app.services;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface SubscriptionRefreshWorker_HiltModule {
  /**
   * Keyed by the worker's fully qualified class name. The key must change if the class is renamed
   * or moved.
   */
  @Binds
  @IntoMap
  @StringKey("ru.ralsavik.dns.app.services.SubscriptionRefreshWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      SubscriptionRefreshWorker_AssistedFactory factory);
}
