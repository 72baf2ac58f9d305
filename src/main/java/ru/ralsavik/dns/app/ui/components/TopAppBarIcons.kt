package ru.ralsavik.dns.app.ui.components

import androidx.compose.runtime.Composable

/**
 * Each lambda_N returns the icon from file suffix N, so renumbering swaps which icon callers show.
 */
internal object ComposableSingletonsTopAppBarKt {
    internal val lambda_1: @Composable () -> Unit
        get() = ComposableSingletonsTopAppBarKt1

    internal val lambda_2: @Composable () -> Unit
        get() = ComposableSingletonsTopAppBarKt2

    internal val lambda_3: @Composable () -> Unit
        get() = ComposableSingletonsTopAppBarKt3

    internal val lambda_4: @Composable () -> Unit
        get() = ComposableSingletonsTopAppBarKt4

    internal val lambda_5: @Composable () -> Unit
        get() = ComposableSingletonsTopAppBarKt5
}
