/*
 * Builds the main screen as a modal drawer wrapped around a scaffold with a top bar, a bottom
 * navigation bar, a snackbar host and the navigation host, all sharing one NavController and one
 * drawer state. The current route, read from the back stack, drives selection highlighting in both
 * the drawer and the bottom bar. The selected drawer category is one saveable state shared by the
 * drawer, the bottom bar and the nav host, and it is seeded once from the default category in
 * settings. Gamification events are collected into snackbars, and a non-empty deep link is
 * URL-encoded and opened as a news detail route.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.navigation.NavDestinations
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel
import timber.log.Timber

/**
 * Главный экран приложения с навигацией.
 * Обрабатывает диплинки.
 */
@Composable
fun MainScreen(
    deepLink: String? = null,
    modifier: Modifier = Modifier,
    _newsViewModel: NewsViewModel = hiltViewModel(),
    gamificationViewModel: GamificationViewModel = hiltViewModel(),
    settingsViewModel: SettingsViewModel = hiltViewModel()
) {
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Observing the back stack as state recomposes the screen after every navigation, so
    // currentRoute stays current; it is null until the graph has a destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // The state holder itself is kept, not just its value, because MainScreenNavHost receives it
    // whole; the delegate below reads and writes that same state, so a category picked in the
    // drawer reaches the nav host.
    val drawerCategoryState = rememberSaveable { InitialDrawerCategory() }
    var selectedDrawerCategory by drawerCategoryState
    // Список новостей открывается категорией по умолчанию из настроек (один раз за запуск экрана)
    var defaultCategoryApplied by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, this effect restarts whenever the screen re-enters composition, and the
    // saveable flag stops it from overwriting the user's chosen category after recreation.
    LaunchedEffect(Unit) {
        if (!defaultCategoryApplied) {
            selectedDrawerCategory = settingsViewModel.settingsRepository.getDefaultCategory()
            defaultCategoryApplied = true
        }
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // Слушатель событий геймификации
    LaunchedEffect(Unit) {
        // Collection runs for as long as MainScreen stays in composition, and every event is
        // passed to GamificationSnackbarCollector together with the shared snackbar host.
        gamificationViewModel.events.collect(GamificationSnackbarCollector(snackbarHostState))
    }

    // Обработка deepLink
    LaunchedEffect(deepLink) {
        // Keyed on deepLink, so each new link relaunches the effect; a null or empty link causes
        // no navigation.
        if (!deepLink.isNullOrEmpty()) {
            Timber.d("MainScreen: deepLink received, navigating to $deepLink")
            // Any exception from encoding or from navigate is logged instead of propagating out of
            // the effect.
            try {
                val encodedUrl = URLEncoder.encode(deepLink, StandardCharsets.UTF_8.toString())
                val destination = "${NavDestinations.NewsDetail.route}/$encodedUrl"
                navController.navigate(destination)
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при навигации из deepLink в MainScreen")
            }
        }
    }

    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                MainDrawerContent(
                    currentRoute = currentRoute,
                    navController = navController,
                    coroutineScope = coroutineScope,
                    drawerState = drawerState,
                    selectedDrawerCategory = selectedDrawerCategory,
                    onCategorySelected = { selectedDrawerCategory = it }
                )
            }
        },
        drawerState = drawerState
    ) {
        // Zero contentWindowInsets makes the scaffold add no system bar space to innerPadding, so
        // that padding covers only the top and bottom bars.
        Scaffold(
            modifier = modifier,
            topBar = {
                MainTopBar(coroutineScope = coroutineScope, drawerState = drawerState, gamificationViewModel = gamificationViewModel)
            },
            bottomBar = {
                MainBottomNavigationBar(
                    navController = navController,
                    currentRoute = currentRoute,
                    selectedDrawerCategory = selectedDrawerCategory
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0)
        ) { innerPadding ->
            MainScreenNavHost(navController, drawerCategoryState, gamificationViewModel)(innerPadding)
        }
    }
}

/**
 * Нижняя панель навигации по основным разделам приложения.
 */
@Composable
fun MainBottomNavigationBar(
    navController: NavController,
    currentRoute: String?,
    selectedDrawerCategory: String
) {
    // The list order sets the left-to-right order of the tabs, and the Notes entry uses the filled
    // icon in both states.
    val navItems = listOf(
        ScreenNavItem(
            route = NavDestinations.NewsList.route,
            labelId = R.string.menu_home,
            iconOutlined = Icons.Outlined.List,
            iconFilled = Icons.Filled.List
        ),
        ScreenNavItem(
            route = NavDestinations.Notes.route,
            labelId = R.string.menu_notes,
            iconOutlined = Icons.Filled.Note,
            iconFilled = Icons.Filled.Note
        ),
        ScreenNavItem(
            route = NavDestinations.Settings.route,
            labelId = R.string.menu_settings,
            iconOutlined = Icons.Outlined.Settings,
            iconFilled = Icons.Filled.Settings
        )
    )

    NavigationBar {
        // A tab counts as selected when the current route starts with its route, so routes with
        // arguments appended still highlight their tab; while the route is null, no tab is
        // selected.
        navItems.forEach { item ->
            val selected = currentRoute?.startsWith(item.route) == true
            // The click handler comes from NavigateToScreen, built from the item, the current
            // drawer category and the controller; the label slot is empty, so only the icon is
            // drawn.
            NavigationBarItem(
                selected = selected,
                onClick = NavigateToScreen(item, selectedDrawerCategory, navController),
                icon = {
                    NavItemIcon(selected, item)
                },
                label = {},
                alwaysShowLabel = true
            )
        }
    }
}
