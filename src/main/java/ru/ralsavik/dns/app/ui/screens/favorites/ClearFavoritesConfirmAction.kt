/*
 * Confirms clearing favorites: it asks the view model to remove all of them, then closes the
 * confirmation dialog.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState
import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel

internal fun ClearFavoritesConfirmAction(
    viewModel: FavoritesViewModel,
    showClearConfirmDialog: MutableState<Boolean>
) {
    viewModel.clearAllFavorites()
    // Setting the shared flag to false recomposes the caller without the dialog.
    showClearConfirmDialog.value = false
}
