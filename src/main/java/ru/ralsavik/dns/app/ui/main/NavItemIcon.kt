/*
 * Draws a bottom navigation item's icon, choosing the filled or outlined vector by selection, with
 * the item's label as accessibility description.
 */
package ru.ralsavik.dns.app.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Иконка пункта нижней навигации по состоянию «выбран». */
@Composable
fun NavItemIcon(
    isSelected: Boolean,
    screen: ScreenNavItem
) {
    Icon(
        imageVector = if (isSelected) screen.iconFilled else screen.iconOutlined,
        contentDescription = stringResource(screen.labelId)
    )
}
