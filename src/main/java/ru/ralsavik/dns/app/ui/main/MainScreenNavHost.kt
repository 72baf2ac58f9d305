/*
 * Holds the app's navigation graph as a callable class. A caller builds it with the nav
 * controller, the shared drawer-category state and the gamification view model, then invokes it
 * with content padding. Each call builds a NavHost that starts on the news list for the default
 * category and registers one destination per screen. Only the news list gets the category state,
 * and only achievements reads the gamification state.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import ru.ralsavik.dns.app.navigation.NavDestinations
import ru.ralsavik.dns.app.ui.screens.about.AboutScreen
import ru.ralsavik.dns.app.ui.screens.achievements.AchievementsScreen
import ru.ralsavik.dns.app.ui.screens.aiservices.AiListContent
import ru.ralsavik.dns.app.ui.screens.aiservices.AiServicesContent
import ru.ralsavik.dns.app.ui.screens.comments.CommentsContent
import ru.ralsavik.dns.app.ui.screens.favorites.FavoritesScreen
import ru.ralsavik.dns.app.ui.screens.news.NewsDetailContent
import ru.ralsavik.dns.app.ui.screens.news.NewsListContent
import ru.ralsavik.dns.app.ui.screens.notes.NotesContent
import ru.ralsavik.dns.app.ui.screens.settings.SettingsContent
import ru.ralsavik.dns.app.ui.screens.settings.VpnModeSettingsScreen
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel

/**
 * The category is held as a MutableState rather than a String, so NewsListContent receives the
 * live state holder instead of a value copied at construction.
 */
internal class MainScreenNavHost(
    private val navController: NavHostController,
    private val selectedDrawerCategory: MutableState<String>,
    private val gamificationViewModel: GamificationViewModel,
) {
    /**
     * The padding is applied once to the NavHost itself, so no destination needs to apply it
     * again.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The start route fills {category} with the same title InitialDrawerCategory
        // starts with. Keep both strings equal, or the first screen and the selected drawer entry
        // disagree.
        NavHost(
            navController = navController,
            startDestination = NavDestinations.NewsList.route + "/Новое на сайте",
            modifier = Modifier.padding(paddingValues),
            builder = {
                composable(NavDestinations.NewsList.route + "/{category}") {
                    // The {category} path argument is not read here; NewsListContent receives only
                    // the shared state and the controller.
                    NewsListContent(
                        selectedDrawerCategory = selectedDrawerCategory,
                        navController = navController,
                    )
                }
                composable(NavDestinations.Settings.route) {
                    // Settings, news detail, AI services, AI list and favorites receive the
                    // controller for their own navigation, while notes, comments and about take no
                    // arguments.
                    SettingsContent(navController)
                }
                composable(NavDestinations.Notes.route) {
                    NotesContent()
                }
                composable(NavDestinations.Comments.route) {
                    CommentsContent()
                }
                composable(
                    NavDestinations.NewsDetail.route + "/{link}",
                    listOf(navArgument("link") { type = NavType.StringType }),
                ) {
                    // {link} matches a single path segment, so a link containing slashes must be
                    // encoded before navigating or the route will not match.
                    NewsDetailContent(navController)
                }
                composable(NavDestinations.AiServices.route) {
                    AiServicesContent(navController)
                }
                composable(NavDestinations.AiList.route) {
                    AiListContent(navController)
                }
                composable(NavDestinations.Achievements.route) {
                    // Collected here, so the state is observed only while this destination is
                    // composed.
                    AchievementsScreen(gamificationViewModel.state.collectAsState().value)
                }
                composable(NavDestinations.Favorites.route) {
                    FavoritesScreen(navController)
                }
                composable(NavDestinations.About.route) {
                    AboutScreen()
                }
                composable(NavDestinations.VpnModeSettings.route) {
                    // navigateUp returns to whichever back-stack entry opened the VPN mode
                    // settings.
                    VpnModeSettingsScreen(
                        onBack = { navController.navigateUp() },
                    )
                }
            },
        )
    }
}
