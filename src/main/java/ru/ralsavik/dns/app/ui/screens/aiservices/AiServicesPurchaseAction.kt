/*
 * Builds the purchase click handler: it starts the premium purchase through the view model when
 * the context is an Activity, and otherwise shows a short error toast.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import android.app.Activity
import android.content.Context
import android.widget.Toast

import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

internal fun AiServicesPurchaseAction(
    context: Context,
    viewModel: AiServicesViewModel
): () -> Unit = {
    val activity = context as? Activity
    if (activity != null) {
        viewModel.purchasePremium(activity)
    } else {
        Toast.makeText(context, "Ошибка: невозможно инициировать покупку", Toast.LENGTH_SHORT).show()
    }
}
