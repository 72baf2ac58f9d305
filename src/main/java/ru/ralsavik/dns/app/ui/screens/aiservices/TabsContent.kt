/*
 * Emits one Tab per service in list order, labeled by ServiceTabLabel and decorated by
 * ServiceTabIcon.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import ru.ralsavik.dns.app.data.model.AiService

/**
 * A tab is selected when the shared state equals its list index: with three services and state 1,
 * only the second tab is selected. Clicking a tab writes its index back into that state.
 */
internal class TabsContent(private val aiServices: List<AiService>, private val selectedTabIndex: MutableIntState) { @Composable operator fun invoke() { aiServices.forEachIndexed { index, service -> Tab( selected = selectedTabIndex.intValue == index, onClick = { selectedTabIndex.intValue = index }, text = { ServiceTabLabel(service)() }, icon = { ServiceTabIcon(service)() } ) } } }
