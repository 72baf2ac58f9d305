package ru.ralsavik.dns.app.utils

import android.content.Context
import javax.inject.Inject
import okhttp3.OkHttpClient
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import timber.log.Timber

/**
 * Проверка лицензии приложения.
 *
 * Лицензию подтверждает только сервер лицензий, а в этой сборке он недоступен, поэтому проверка
 * всегда отказывает: лицензия считается недействительной, и функции за ней остаются закрыты.
 */
class LicenseManager @Inject constructor(
    context: Context,
    settingsRepository: SettingsRepository,
    okHttpClient: OkHttpClient
) {

    /**
     * Проверяет лицензию
     * @param forceCheck true — не полагаться на прошлый результат
     * @return true, только если сервер лицензий подтвердил лицензию
     */
    suspend fun isLicenseValid(forceCheck: Boolean): Boolean {
        Timber.w("LicenseManager: сервер лицензий недоступен, лицензия не подтверждена (forceCheck=$forceCheck)")
        return false
    }
}
