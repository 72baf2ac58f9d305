/*
 * Draws a back-arrow icon button that calls onNavigateBack when tapped, with a content description
 * for accessibility services.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class VpnModeBackButton(
	private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {

	@Composable
	override fun invoke() {

		IconButton(onClick = onNavigateBack) {

			Icon(
				imageVector = Icons.Default.ArrowBack,
				contentDescription = "Назад",
			)
		}
	}
}
