// Stand-in for the RuStore billing client utilities (not served here).
package ru.rustore.sdk.billingclient.utils

import android.content.Context
import timber.log.Timber

object RuStoreUtils {

    private const val RUSTORE_PACKAGE = "ru.vk.store"

    /**
     * Открывает приложение RuStore, где пользователь входит в свой аккаунт. Без установленного
     * RuStore открывать нечего.
     */
    fun openRuStoreAuthorization(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(RUSTORE_PACKAGE)
        if (intent != null) {
            context.startActivity(intent)
        } else {
            Timber.w("RuStore не установлен: экран авторизации открыть нельзя")
        }
    }
}
