/*
 * Gives code outside Hilt injection access to the singleton-scoped HiltWorkerFactory for building
 * workers.
 */
package ru.ralsavik.dns.app

import androidx.hilt.work.HiltWorkerFactory
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface WorkerFactoryEntryPoint {
    fun workerFactory(): HiltWorkerFactory
}
