package ru.ralsavik.dns.app

import androidx.hilt.work.HiltWorkerFactory

/**
 * Exposes the HiltWorkerFactory that WorkManager needs to build workers with injected
 * dependencies.
 */
interface WorkerFactoryEntryPoint {
    fun workerFactory(): HiltWorkerFactory
}
