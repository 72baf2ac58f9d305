/*
 * Navigates to a bottom navigation tab, popping back to the graph's start destination with saved
 * state and restoring that tab's earlier state. News list routes get the drawer's selected
 * category appended as an encoded path segment.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.navigation.NavController
import ru.ralsavik.dns.app.navigation.NavDestinations
import timber.log.Timber
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class NavigateToScreen(
    private val screen: ScreenNavItem,
    private val selectedDrawerCategory: String,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        val targetRoute =
            if (screen.route == NavDestinations.NewsList.route) {
                // Encoding keeps special characters from breaking the route; a space in the
                // category becomes "+".
                val encodedCategory = URLEncoder.encode(selectedDrawerCategory, StandardCharsets.UTF_8.toString())
                "${NavDestinations.NewsList.route}/$encodedCategory"
            } else {
                screen.route
            }
        try {
            navController.navigate(targetRoute) {
                val startDestId =
                    try {
                        navController.graph.startDestinationId
                    } catch (_: Exception) {
                        // If the graph is not set yet, navigation proceeds without popping
                        // anything.
                        null
                    }
                if (startDestId != null) popUpTo(startDestId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        } catch (e: Exception) {
            Timber.e(e, "Ошибка при навигации")
        }
    }
}
