package ru.ralsavik.dns.app.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import ru.ralsavik.dns.app.data.repository.GamificationRepositoryImpl
import ru.ralsavik.dns.app.domain.repository.GamificationRepository

/**
 * Модуль Hilt для геймификации
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class GamificationModule {

    /**
     * Привязывает GamificationRepositoryImpl к интерфейсу GamificationRepository
     */
    @Binds
    @Singleton
    abstract fun bindGamificationRepository(
        impl: GamificationRepositoryImpl
    ): GamificationRepository
}
