package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

/**
 * Text-field change handler that stores each new input string in the shared search query state.
 */
internal class SearchQueryChange(private val searchQueryDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchQueryDelegate.value = it
    }
}
