package ru.ralsavik.dns.app

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import ru.ralsavik.dns.app.ui.theme.LocalIsAppInDarkTheme

@Composable
private fun ConfigureSystemBars() {
    val view = LocalView.current
    val isDarkTheme = LocalIsAppInDarkTheme.current
    // Previews run in edit mode without a real window, so bar styling is skipped there.
    if (!view.isInEditMode) {
        val context = view.context
        // The context may not be an Activity, for example a wrapped context. In that case the bars
        // are left unchanged.
        val window = (context as? Activity)?.window
        if (window != null) {
            // SideEffect runs after every successful composition, so the bars follow theme
            // switches.
            SideEffect {
                window.statusBarColor = Color.Transparent.toArgb()
                window.navigationBarColor = Color.Transparent.toArgb()
                // A light appearance draws dark icons, so it is the inverse of the dark theme.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isDarkTheme
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !isDarkTheme
            }
        }
    }
}
