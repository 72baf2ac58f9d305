/*
 * After the device boots, the receiver restores the periodic news checks. It resolves the news
 * worker and the settings repository through the Hilt entry point. Then, on an IO coroutine, it
 * creates the notification channel and schedules checks every 30 minutes. Failures in either stage
 * are logged, not rethrown.
 */
package ru.ralsavik.dns.app.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * BroadcastReceiver для обработки BOOT_COMPLETED события
 * Переинициализирует периодические проверки новостей после перезагрузки устройства
 */
class BootCompletedReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Timber.d("Получен BOOT_COMPLETED, восстанавливаем проверку новостей")
            
            try {
                // Получаем зависимости через Hilt entry point
                val entryPoint = EntryPointAccessors.fromApplication(
                    context.applicationContext,
                    BootCompletedEntryPoint::class.java
                )
                
                // Entry points are needed here because a BroadcastReceiver does not get
                // constructor injection.
                val newsUpdateWorker = entryPoint.newsUpdateWorker()
                entryPoint.settingsRepository()
                
                // Переинициализируем планирование проверок новостей
                CoroutineScope(Dispatchers.IO).launch {
                    // The channel is created before scheduling, and both share one try, so a
                    // channel failure skips the schedule.
                    try {
                        // Создаем канал уведомлений и запускаем периодическую проверку
                        newsUpdateWorker.createNotificationChannel()
                        // Устанавливаем стандартную периодичность 30 минут
                        newsUpdateWorker.updateNewsCheckSchedule(30) // 30 минут
                        
                        Timber.d("Периодические проверки новостей после перезагрузки восстановлены (30 минут)")
                        
                    } catch (e: Exception) {
                        Timber.e(e, "Ошибка при восстановлении периодических проверок новостей: ${e.message}")
                    }
                    
                    // This sits outside the inner try, so it is logged whether scheduling
                    // succeeded or failed.
                    Timber.d("После перезагрузки: автозапуск соединений отключен")
                }
                
            } catch (e: Exception) {
                // Catches only failures while resolving the entry point; launch returns at once,
                // so errors inside the coroutine are handled by the inner catch.
                Timber.e(e, "Ошибка при получении зависимостей: ${e.message}")
            }
        }
    }
}
