package ru.ralsavik.dns.app.services;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface NewsCheckerWorker_HiltModule {
  /**
   * The map key is the worker's fully qualified class name. Renaming or moving the class requires
   * changing this key.
   */
  @Binds
  @IntoMap
  @StringKey("ru.ralsavik.dns.app.services.NewsCheckerWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(NewsCheckerWorker_AssistedFactory factory);
}
