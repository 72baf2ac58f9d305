/*
 * Empties the search text by writing an empty string into the shared query state.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

internal class ClearSearchQuery(private val searchQueryDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        searchQueryDelegate.value = ""
    }
}
