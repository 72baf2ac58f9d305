package ru.ralsavik.dns.app.ui.screens.achievements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The lambda lives in an object, so one instance serves every caller.
 * Not named ComposableSingletons$AchievementsScreenKt: the Compose compiler emits a class of that
 * name for AchievementsScreen.kt.
 */
object AchievementsScreenSingletons {
    // Content of the text button that opens the levels description
    internal var aboutLevelsButtonText: @Composable RowScope.() -> Unit = {
        Text("Об уровнях")
    }
}
