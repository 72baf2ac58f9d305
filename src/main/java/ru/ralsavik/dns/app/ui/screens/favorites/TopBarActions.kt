/*
 * Composes four icon buttons for the favorites top bar: search, sort, filter and clear, shown in
 * that order. Each button gets a handler object that writes one of the four MutableState flags
 * passed to the constructor. The search handler toggles its flag, while the other three only set
 * theirs to true. Those three dialogs are therefore closed by other code, in the way
 * ClearConfirmDismiss closes the clear dialog.
 */
package ru.ralsavik.dns.app.ui.screens.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class TopBarActions(
    private val showSearchBarDelegate: MutableState<Boolean>,
    private val showSortDialogDelegate: MutableState<Boolean>,
    private val showFilterDialogDelegate: MutableState<Boolean>,
    private val showClearConfirmDialogDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Each handler is wrapped in a key-less remember, so it is created once and then reused
        // across recompositions, which gives each button a stable onClick.
        val toggleSearchBar = remember { ToggleSearchBar(showSearchBarDelegate) }
        IconButton(onClick = toggleSearchBar) {
            Icon(Icons.Default.Search, contentDescription = null)
        }
        val openSortDialog = remember { OpenSortDialog(showSortDialogDelegate) }
        IconButton(onClick = openSortDialog) {
            Icon(Icons.Default.Sort, contentDescription = null)
        }
        val openFilterDialog = remember { OpenFilterDialog(showFilterDialogDelegate) }
        IconButton(onClick = openFilterDialog) {
            Icon(Icons.Default.FilterList, contentDescription = null)
        }
        val openClearConfirmDialog = remember { OpenClearConfirmDialog(showClearConfirmDialogDelegate) }
        IconButton(onClick = openClearConfirmDialog) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
