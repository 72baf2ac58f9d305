/*
 * Each destination object holds a fixed route string used as its navigation key. NewsList and
 * NewsDetail also define the argument names that go with their routes.
 */
package ru.ralsavik.dns.app.navigation

/**
 * Маршруты навигации приложения
 */
sealed class NavDestinations(val route: String) {
    object NewsList : NavDestinations("news_list") {
        /**
         * Argument name paired with the news list route.
         */
        const val CATEGORY_ARG = "category"
    }
    
    object NewsDetail : NavDestinations("news_detail") {
        /**
         * Argument name paired with the news detail route.
         */
        const val LINK_ARG = "link"
    }
    
    object AiServices : NavDestinations("ai_services")
    
    object AiList : NavDestinations("ai_list")
    
    object Notes : NavDestinations("notes")
    
    object Comments : NavDestinations("comments")

    object Favorites : NavDestinations("favorites")
    
    object About : NavDestinations("about")
    
    object Achievements : NavDestinations("achievements")
    
    object Settings : NavDestinations("settings")
    
    object VpnModeSettings : NavDestinations("vpn_mode_settings")
}
