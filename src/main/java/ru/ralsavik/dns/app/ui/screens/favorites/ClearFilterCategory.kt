/*
 * Click handler that calls the view model's setFilterCategory with null.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel

internal class ClearFilterCategory(private val viewModel: FavoritesViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setFilterCategory(null)
    }
}
