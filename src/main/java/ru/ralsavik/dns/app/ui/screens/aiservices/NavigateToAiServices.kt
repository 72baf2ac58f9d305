/*
 * Each call navigates the held NavController to the AI services destination's route.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.navigation.NavController
import ru.ralsavik.dns.app.navigation.NavDestinations

internal class NavigateToAiServices(private val navController: NavController) { operator fun invoke() { navController.navigate(NavDestinations.AiServices.route) } }
