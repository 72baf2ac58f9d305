/*
 * Menu handler that does the same as ClearFilterCategory: it calls setFilterCategory with null.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.ui.viewmodels.FavoritesViewModel

internal class ClearFilterCategoryFromMenu(private val viewModel: FavoritesViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.setFilterCategory(null)
    }
}
