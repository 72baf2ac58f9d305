package ru.ralsavik.dns.app.services;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Lets the Hilt worker factory create this worker with the Context and parameters supplied at run
 * time.
 */
@AssistedFactory
public interface SubscriptionRefreshWorker_AssistedFactory extends WorkerAssistedFactory<SubscriptionRefreshWorker> {
}
