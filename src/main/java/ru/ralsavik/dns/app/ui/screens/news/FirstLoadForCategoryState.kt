/*
 * Makes a new Compose state that starts as true each time it is called.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FirstLoadForCategoryState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
