package ru.ralsavik.dns.app.services;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Lets the Hilt worker factory build this worker with the Context and parameters supplied at run
 * time.
 */
@AssistedFactory
public interface NewsCheckerWorker_AssistedFactory extends WorkerAssistedFactory<NewsCheckerWorker> {
}
