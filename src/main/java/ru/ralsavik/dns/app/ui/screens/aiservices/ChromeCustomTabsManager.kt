package ru.ralsavik.dns.app.ui.screens.aiservices

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import ru.ralsavik.dns.app.R
import timber.log.Timber

/**
 * Менеджер для работы с Chrome Custom Tabs
 * Позволяет открывать веб-контент во встроенном в приложение браузере Chrome
 */
object ChromeCustomTabsManager {

    /**
     * Открытие URL в Chrome Custom Tab
     * 
     * @param context Контекст, из которого вызывается метод
     * @param url URL для открытия
     * @param toolbarColor Цвет панели инструментов (опционально)
     * @param showShareMenuItem Показывать ли пункт "Поделиться" в меню (по умолчанию true)
     */
    fun openCustomTab(
        context: Context,
        url: String,
        toolbarColor: Int? = null,
        showShareMenuItem: Boolean = true
    ) {
        // Any exception from building or launching the tab falls through to the plain-browser
        // attempt below. A caller-supplied toolbarColor overrides both the light and dark schemes.
        try {
            // Создаем схему цвета с учетом переданного цвета или значением по умолчанию
            val defaultColors = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor ?: ContextCompat.getColor(context, R.color.primary))
                .build()
                
            // Создаем схему цвета для тёмной темы
            val darkColors = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(toolbarColor ?: ContextCompat.getColor(context, R.color.primary_dark))
                .build()

            // Создаем и настраиваем CustomTabsIntent
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(defaultColors)
                .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, darkColors)
                // Показывать заголовок страницы в тулбаре
                .setShowTitle(true)
                // Не скрывать панель адреса при прокрутке
                .setUrlBarHidingEnabled(false)
                // Кнопка "поделиться" в меню
                .setShareState(
                    if (showShareMenuItem) CustomTabsIntent.SHARE_STATE_ON 
                    else CustomTabsIntent.SHARE_STATE_OFF
                )
                // Указываем анимации открытия/закрытия
                .setStartAnimations(
                    context,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                .setExitAnimations(
                    context,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                .build()

            // Запускаем Custom Tab с указанным URL
            customTabsIntent.launchUrl(context, Uri.parse(url))
            
            // This is reached only if launchUrl returned without throwing.
            Timber.d("URL открыт в Chrome Custom Tab: $url")
        } catch (e: Exception) {
            // В случае ошибки с Custom Tabs, попробуем обычный Intent ACTION_VIEW
            Timber.e(e, "Ошибка при открытии Chrome Custom Tab: ${e.message}")
            
            try {
                // This is a bare ACTION_VIEW with no Custom Tab extras, so any app that handles
                // the URI may open it. A malformed url is not rejected by Uri.parse; it only fails
                // here at launch.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                Timber.d("URL открыт в обычном браузере: $url")
            } catch (e2: Exception) {
                // This is the last fallback. Nothing is rethrown, so the caller never learns that
                // opening failed except through this toast.
                Toast.makeText(context, "Не удалось открыть URL: $url", Toast.LENGTH_SHORT).show()
                Timber.e("Не удалось открыть URL: $url")
            }
        }
    }
}
