/*
 * Supplies a fresh Compose mutable state holding the initial drawer category text.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object InitialDrawerCategory : Function0<MutableState<String>> {
    /**
     * Each call creates a separate state, so callers do not share one holder.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("Новое на сайте")
}
