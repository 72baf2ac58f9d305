/*
 * Builds the navigation drawer as one scrolling column: an entry per news category, a divider,
 * then links to favorites, achievements, comments and about, followed by AI services, AI list and
 * VPN mode settings. Category and section entries navigate through the local openRoute lambda,
 * which navigates with LaunchSingleTopOptions and then closes the drawer in the given coroutine
 * scope. The last three entries instead get separate action objects built from the same
 * controller, scope and drawer state. A tapped category is reported upward through
 * onCategorySelected before navigation starts.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.navigation.NavDestinations

/**
 * Содержимое бокового меню: категории новостей и разделы без вкладки внизу.
 */
@Composable
fun MainDrawerContent(
    currentRoute: String?,
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    selectedDrawerCategory: String,
    onCategorySelected: (String) -> Unit
) {
    // Переход на раздел меню с закрытием шторки
    val openRoute: (String) -> Unit = { route ->
        navController.navigate(route, LaunchSingleTopOptions)
        coroutineScope.launch { drawerState.close() }
    }

    // verticalScroll keeps every entry reachable when the list is taller than the drawer, for
    // example on a small screen or in landscape.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = stringResource(R.string.categories),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp)
        )
        // Entries follow the key order of categoriesMap. A category is highlighted only while a
        // news-list route is current and its title equals selectedDrawerCategory, so no category
        // stays highlighted after the user opens favorites. URLEncoder uses form encoding, so a
        // space in a title becomes "+".
        RssCategories.categoriesMap.keys.forEach { category ->
            NavigationDrawerItem(
                label = { Text(category) },
                selected = currentRoute?.startsWith(NavDestinations.NewsList.route) == true &&
                    category == selectedDrawerCategory,
                onClick = {
                    onCategorySelected(category)
                    // Категория с пробелами должна остаться одним сегментом маршрута
                    val encoded = URLEncoder.encode(category, StandardCharsets.UTF_8.toString())
                    openRoute("${NavDestinations.NewsList.route}/$encoded")
                },
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Each pair is a label resource and a fixed route. An entry is highlighted only when the
        // current route equals its route exactly.
        val sections = listOf(
            R.string.menu_favorites to NavDestinations.Favorites.route,
            R.string.menu_achievements to NavDestinations.Achievements.route,
            R.string.menu_comments to NavDestinations.Comments.route,
            R.string.menu_about to NavDestinations.About.route
        )
        sections.forEach { (labelId, route) ->
            NavigationDrawerItem(
                label = { Text(stringResource(labelId)) },
                selected = currentRoute == route,
                onClick = { openRoute(route) },
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
        // These three entries take click-handler objects instead of openRoute. They are given the
        // same controller, scope and drawer state that openRoute captures.
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.menu_ai_services)) },
            selected = currentRoute == NavDestinations.AiServices.route,
            onClick = OpenAiServicesAction(navController, coroutineScope, drawerState),
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.menu_ai_list)) },
            selected = currentRoute == NavDestinations.AiList.route,
            onClick = OpenAiListAction(navController, coroutineScope, drawerState),
            modifier = Modifier.padding(horizontal = 12.dp)
        )
        NavigationDrawerItem(
            label = { Text(stringResource(R.string.vpn_mode_settings)) },
            selected = currentRoute == NavDestinations.VpnModeSettings.route,
            onClick = OpenVpnSettingsAction(navController, coroutineScope, drawerState),
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}
