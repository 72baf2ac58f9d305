/*
 * Passes the chip's category to the selection callback unchanged.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

internal fun FilterCategoryChipAction(
    onCategorySelected: (String) -> Unit,
    category: String
) {
    onCategorySelected(category)
}
