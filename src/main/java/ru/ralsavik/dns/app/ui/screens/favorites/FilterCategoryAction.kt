/*
 * Passes the chosen category to the selection callback unchanged.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

internal fun FilterCategoryAction(onCategorySelected: (String) -> Unit, category: String) {
    onCategorySelected(category)
}
