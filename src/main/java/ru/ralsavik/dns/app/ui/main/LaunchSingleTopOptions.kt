package ru.ralsavik.dns.app.ui.main

import androidx.navigation.NavOptionsBuilder

/** Лямбда navOptions с launchSingleTop. */
val LaunchSingleTopOptions: NavOptionsBuilder.() -> Unit = {
    launchSingleTop = true
}
