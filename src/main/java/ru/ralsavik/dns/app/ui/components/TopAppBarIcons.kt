package ru.ralsavik.dns.app.ui.components

import androidx.compose.runtime.Composable

/**
 * Each getter returns the top-level icon lambda of the same name, so callers share one instance.
 */
internal object TopAppBarIcons {
    internal val searchIcon: @Composable () -> Unit
        get() = SearchIcon

    internal val themeIcon: @Composable () -> Unit
        get() = ThemeIcon

    internal val settingsIcon: @Composable () -> Unit
        get() = SettingsIcon

    internal val backIcon: @Composable () -> Unit
        get() = BackIcon

    internal val menuIcon: @Composable () -> Unit
        get() = MenuIcon
}
