/*
 * Makes a new LazyListState at the first item with zero scroll offset on each call.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.foundation.lazy.LazyListState

internal object LazyListStateFactory : () -> LazyListState {
    override fun invoke(): LazyListState = LazyListState(0, 0)
}
