/*
 * Sets the shared selected-tab state to this action's index; its body matches SelectBarTabAction.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.runtime.MutableIntState

internal class SelectTabAction(private val index: Int, private val selectedTabIndex: MutableIntState) { operator fun invoke() { selectedTabIndex.intValue = index } }
