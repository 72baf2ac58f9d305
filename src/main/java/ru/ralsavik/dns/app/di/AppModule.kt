package ru.ralsavik.dns.app.di

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager
import androidx.room.Room
import androidx.work.WorkManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

import ru.ralsavik.dns.app.data.api.RetrofitConfig
import ru.ralsavik.dns.app.data.db.RalsavikDatabase
import ru.ralsavik.dns.app.data.db.NewsDao
import ru.ralsavik.dns.app.data.db.NoteDao
import ru.ralsavik.dns.app.data.db.ReadingLogDao
import ru.ralsavik.dns.app.data.api.NewsService
import ru.ralsavik.dns.app.data.network.ProxyPacService
import ru.ralsavik.dns.app.data.network.RssParser
import ru.ralsavik.dns.app.data.network.RssService
import ru.ralsavik.dns.app.data.repository.NewsRepositoryImpl
import ru.ralsavik.dns.app.data.repository.NoteRepository
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.domain.repository.NewsRepository
import ru.ralsavik.dns.app.services.NewsUpdateWorker
import ru.ralsavik.dns.app.utils.DnsOverHttpsHelper
import ru.ralsavik.dns.app.utils.VpnModeManager

/**
 * Основной модуль Hilt для предоставления зависимостей приложения
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    // Предоставление базы данных
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): RalsavikDatabase {
        // If the schema version changes without a migration, Room drops and recreates every table,
        // losing stored news, notes and reading log. Renaming the file starts a new empty
        // database.
        return Room.databaseBuilder(
            context,
            RalsavikDatabase::class.java,
            "ralsavik_database"
        )
        .fallbackToDestructiveMigration()
        .build()
    }

    // Предоставление DAO для работы с новостями
    @Provides
    @Singleton
    fun provideNewsDao(database: RalsavikDatabase): NewsDao {
        // All DAOs come from the single RalsavikDatabase instance, so they share one connection pool.
        return database.newsDao()
    }

    // Предоставление DAO для работы с заметками
    @Provides
    @Singleton
    fun provideNoteDao(database: RalsavikDatabase): NoteDao {
        return database.noteDao()
    }

    // Предоставление RSS-парсера
    @Provides
    @Singleton
    fun provideRssParser(): RssParser {
        return RssParser()
    }

    // Предоставление сервиса RSS
    @Provides
    @Singleton
    fun provideRssService(
        okHttpClient: OkHttpClient,
        rssParser: RssParser
    ): RssService {
        // The same injected OkHttpClient is also passed to ProxyPacService, so its settings apply
        // to both.
        return RssService(okHttpClient, rssParser)
    }

    // Предоставление сервиса API для получения новостей
    @Provides
    @Singleton
    fun provideNewsService(): NewsService {
        // RetrofitConfig creates this service with no injected dependencies, so it does not use
        // the Moshi or clients from this graph.
        return RetrofitConfig.createNewsService()
    }

    // Предоставление репозитория для работы с заметками
    @Provides
    @Singleton
    fun provideNoteRepository(noteDao: NoteDao): NoteRepository {
        return NoteRepository(noteDao)
    }

    // Предоставление репозитория для работы с настройками пользователя
    @Provides
    @Singleton
    fun provideSettingsRepository(@ApplicationContext context: Context): SettingsRepository {
        return SettingsRepository(context)
    }

    // Предоставление вспомогательного класса для работы с DNS-over-HTTPS
    @Provides
    @Singleton
    fun provideDnsOverHttpsHelper(@ApplicationContext context: Context): DnsOverHttpsHelper {
        return DnsOverHttpsHelper(context)
    }

    // Предоставление NewsUpdateWorker для фоновых задач
    @Provides
    @Singleton
    fun provideNewsUpdateWorker(
        @ApplicationContext context: Context,
        workManager: WorkManager,
        rssService: RssService
    ): NewsUpdateWorker {
        return NewsUpdateWorker(context, workManager).also { it.rssService = rssService }
    }

    // Репозиторий для работы с новостями (использует RSS и API)
    @Provides
    @Singleton
    fun provideNewsRepository(
        newsService: NewsService,
        rssService: RssService,
        newsDao: NewsDao,
        @ApplicationContext context: Context
    ): NewsRepository {
        // Receives both the API service and the RSS service as news sources, plus the DAO for
        // local storage.
        return NewsRepositoryImpl(newsService, rssService, newsDao, context)
    }

    // Предоставление DAO для работы с журналом чтения
    @Provides
    @Singleton
    fun provideReadingLogDao(database: RalsavikDatabase): ReadingLogDao {
        return database.readingLogDao()
    }

    /**
     * Предоставляет общие SharedPreferences из PreferenceManager
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        // This is the default preferences file that androidx.preference screens write to, so
        // values set there are visible here.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Предоставляет сервис PAC-прокси
     */
    @Provides
    @Singleton
    fun provideProxyPacService(okHttpClient: OkHttpClient): ProxyPacService {
        return ProxyPacService(okHttpClient)
    }
    
    /**
     * Предоставляет VpnModeManager
     */
    @Provides
    @Singleton
    fun provideVpnModeManager(
        @ApplicationContext context: Context,
        proxyPacService: ProxyPacService,
        sharedPreferences: SharedPreferences,
        settingsRepository: SettingsRepository
    ): VpnModeManager {
        // Gets both raw SharedPreferences and SettingsRepository; both are singletons, so every
        // user sees the same instances.
        return VpnModeManager(context, proxyPacService, sharedPreferences, settingsRepository)
    }

    /**
     * Предоставляет контекст приложения
     */
    @Provides
    @Singleton
    fun provideAppContext(@ApplicationContext context: Context): Context {
        // Binds the plain Context type to the application context. Singletons that hold it
        // therefore never keep an Activity alive.
        return context
    }
}
