/*
 * Renders the Material 3 top app bar with the app name, a menu button that opens the drawer, and a
 * gamification summary at the end. The bar collects the view model's state itself, so only the
 * code reading that state recomposes when it changes.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.components.GamificationSummary
import ru.ralsavik.dns.app.ui.components.TopAppBarIcons
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel

/**
 * Верхняя панель: кнопка бокового меню, название и сводка уровня/XP.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    gamificationViewModel: GamificationViewModel
) {
    val gamificationState by gamificationViewModel.state.collectAsState()
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        navigationIcon = {
            IconButton(onClick = { coroutineScope.launch { drawerState.open() } }) {
                // The menu icon is the shared lambda from TopAppBarIcons. The click launches
                // drawerState.open() in the passed scope because open suspends while the drawer
                // animates.
                TopAppBarIcons.menuIcon()
            }
        },
        actions = {
            Box(modifier = Modifier.padding(end = 12.dp)) {
                // The end padding keeps the summary away from the bar's right edge.
                GamificationSummary(gamificationState)
            }
        }
    )
}
