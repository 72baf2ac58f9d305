/*
 * Lets code that Hilt does not inject, such as a broadcast receiver, pull the news worker and
 * settings repository from the singleton component.
 */
package ru.ralsavik.dns.app.services

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import ru.ralsavik.dns.app.data.repository.SettingsRepository

/**
 * Entry point для получения зависимостей после перезагрузки
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface BootCompletedEntryPoint {
    fun newsUpdateWorker(): NewsUpdateWorker
    fun settingsRepository(): SettingsRepository
}
