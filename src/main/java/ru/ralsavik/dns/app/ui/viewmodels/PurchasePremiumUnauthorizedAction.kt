/*
 * Handles an unauthorized premium purchase by logging a warning and opening RuStore authorization
 * from the held Activity.
 */
package ru.ralsavik.dns.app.ui.viewmodels

import android.app.Activity

import ru.rustore.sdk.billingclient.utils.RuStoreUtils

import timber.log.Timber

internal class PurchasePremiumUnauthorizedAction(
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        Timber.w("[SettingsViewModel] пользователь не авторизован, открываем экран авторизации")
        RuStoreUtils.openRuStoreAuthorization(activity)
    }
}
