/*
 * Drawer action that opens the AI services screen, reusing it if it is already on top, then closes
 * the drawer.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.navigation.NavDestinations
import timber.log.Timber

class OpenAiServicesAction(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        Timber.d("Выбран пункт ИИ-сервисы")
        navController.navigate(NavDestinations.AiServices.route) {
            launchSingleTop = true
        }
        // Navigation happens first; the drawer closes afterwards in a coroutine because close
        // suspends.
        scope.launch { drawerState.close() }
    }
}
