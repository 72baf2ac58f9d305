/*
 * Renders the top bar's back arrow button, which calls the supplied navigateBack callback when
 * tapped.
 */
package ru.ralsavik.dns.app.ui.screens.news

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NewsDetailScreenNavIcon(
    private val navigateBack: Function0<Unit>,
) {
    @Composable
    fun Content() {
        IconButton(
            onClick = navigateBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) },
        )
    }
}
