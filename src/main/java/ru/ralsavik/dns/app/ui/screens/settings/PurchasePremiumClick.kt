/*
 * Starts a premium purchase from the subscription dialog. It hides the dialog first, so the dialog
 * closes even when the purchase cannot start. It calls the view model only when the context is an
 * Activity and billing reports ready, and otherwise shows a short toast.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel

internal class PurchasePremiumClick(
    private val context: Context,
    private val viewModel: SettingsViewModel,
    private val showSubscriptionRequiredDialog: MutableState<Boolean>,
    private val billingInitialized: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionRequiredDialog.value = false
        // purchasePremium takes an Activity, so a context that is not one, such as an application
        // context, falls through to the error toast.
        val activity = context as? Activity
        if (activity != null) {
            if (billingInitialized.value) {
                viewModel.purchasePremium(activity)
            } else {
                Toast.makeText(
                    context,
                    "Сервис оплаты еще инициализируется...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(context, "Ошибка: невозможно инициировать покупку", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
