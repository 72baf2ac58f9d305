/*
 * Drawer action that opens VPN mode settings as a single top entry and then closes the drawer.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.navigation.NavDestinations

class OpenVpnSettingsAction(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        navController.navigate(NavDestinations.VpnModeSettings.route) {
            launchSingleTop = true
        }
        // close suspends while animating, so it is launched in the scope.
        scope.launch { drawerState.close() }
    }
}
