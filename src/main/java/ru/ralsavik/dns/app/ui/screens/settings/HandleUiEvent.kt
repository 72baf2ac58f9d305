package ru.ralsavik.dns.app.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import ru.ralsavik.dns.app.ui.viewmodels.UIEvent

/**
 * Snackbar and web page events are dropped here. Only a subscription-required event raises the
 * dialog flag; a subscription error is shown as a toast.
 */
internal fun handleUiEvent(
    event: UIEvent,
    context: Context,
    navController: NavController,
    showSubscriptionRequiredDialog: MutableState<Boolean>,
) {
    when (event) {
        is UIEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
        // Snackbar and web page events are ignored on this screen
        is UIEvent.ShowSnackbar -> {
        }
        is UIEvent.NavigateBack -> navController.navigateUp()
        is UIEvent.OpenWebPage -> {
        }
        is UIEvent.ShowSubscriptionRequired -> showSubscriptionRequiredDialog.value = true
        is UIEvent.ShowSubscriptionError -> Toast.makeText(context, "Ошибка при попытке покупки: ${event.error.message}", Toast.LENGTH_LONG).show()
    }
}
