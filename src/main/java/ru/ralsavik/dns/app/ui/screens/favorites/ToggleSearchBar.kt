package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.runtime.MutableState

/**
 * Flips the shared search-bar flag on each call: true becomes false, and false becomes true.
 */
internal class ToggleSearchBar(private val showSearchBarDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSearchBarDelegate.value =
            !(showSearchBarDelegate.value)
    }
}
