package ru.ralsavik.dns.app.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Screen navigation item configuration.
 */
data class ScreenNavItem(
    val route: String,
    val labelId: Int,
    val iconOutlined: ImageVector,
    val iconFilled: ImageVector
)
