/*
 * Drawer action that opens the AI list screen without stacking a duplicate top entry, then closes
 * the drawer.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.navigation.NavDestinations
import timber.log.Timber

class OpenAiListAction(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        Timber.d("Выбран пункт ИИ-раздел")
        navController.navigate(NavDestinations.AiList.route) {
            launchSingleTop = true
        }
        // Closing animates and suspends, so it is launched in the scope rather than awaited.
        scope.launch { drawerState.close() }
    }
}
