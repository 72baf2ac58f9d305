/*
 * Reports the oldest-first sort order to the caller's selection callback.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.ui.viewmodels.SortOrder

internal fun OldestFirstAction(onSortOrderSelected: (SortOrder) -> Unit) {
    onSortOrderSelected(SortOrder.OLDEST_FIRST)
}
