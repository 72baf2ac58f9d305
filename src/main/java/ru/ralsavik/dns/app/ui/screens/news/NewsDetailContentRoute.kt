package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import ru.ralsavik.dns.app.navigation.NavDestinations

/**
 * Маршрут news_detail/{link}: экран новости для ссылки из аргумента маршрута (в закодированном
 * виде, NewsDetailScreen её декодирует). «Назад» возвращает на предыдущий экран.
 */
@Composable
fun NewsDetailContent(navController: NavController) {
    // NavHost предоставляет запись стека этого маршрута как владельца ViewModel
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    val link = entry?.arguments?.getString(NavDestinations.NewsDetail.LINK_ARG).orEmpty()
    NewsDetailScreen(
        newsId = link,
        navigateBack = { navController.popBackStack() }
    )
}
