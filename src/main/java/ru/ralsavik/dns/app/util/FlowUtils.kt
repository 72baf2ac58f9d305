package ru.ralsavik.dns.app.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Расширение для Flow для безопасного сбора потока с учетом жизненного цикла
 * Аналогично collectAsStateWithLifecycle из официального API
 */
@Composable
fun <T> Flow<T>.collectAsStateWithLifecycle(
    initialValue: T,
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED
): State<T> {
    // Keyed on the flow and owner, so recomposition reuses the wrapped flow instead of restarting
    // collection.
    val lifecycleAwareFlow = remember(this, owner) {
        flowWithLifecycle(owner.lifecycle, minActiveState)
    }
    // Shows initialValue until the first emission. While paused below minActiveState, the last
    // value stays.
    return lifecycleAwareFlow.collectAsState(initialValue)
}

/**
 * Расширение для StateFlow для безопасного сбора потока с учетом жизненного цикла
 */
@Composable
fun <T> StateFlow<T>.collectAsStateWithLifecycle(
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED
): State<T> {
    // The current value seeds the state, so the first frame needs no placeholder.
    return collectAsStateWithLifecycle(value, owner, minActiveState)
}
