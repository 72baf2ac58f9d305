/*
 * Writes its fixed index into the shared selected-tab state, so composables reading that state
 * recompose.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.runtime.MutableIntState

internal class SelectBarTabAction(private val index: Int, private val selectedTabIndex: MutableIntState) { operator fun invoke() { selectedTabIndex.intValue = index } }
