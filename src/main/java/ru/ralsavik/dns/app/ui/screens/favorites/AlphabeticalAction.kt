/*
 * Reports the alphabetical sort order to the caller's selection callback.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import ru.ralsavik.dns.app.ui.viewmodels.SortOrder

internal fun AlphabeticalAction(onSortOrderSelected: (SortOrder) -> Unit) {
    onSortOrderSelected(SortOrder.ALPHABETICAL)
}
