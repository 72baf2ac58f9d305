/*
 * Invokes the callback it is built with, passing SortOrder.CATEGORY on every call.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.ui.viewmodels.SortOrder

internal class CategorySortAction(
    private val onSortOrderSelected: (SortOrder) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSortOrderSelected(SortOrder.CATEGORY)
    }
}
