/*
 * Draws the text size dialog body as a padded column: a title, four size options and a cancel
 * button. Each option shows as selected when currentTextSize equals its key, and a tap passes that
 * key to onTextSizeSelected. The dialog never stores the choice or closes itself; the callbacks
 * handle that.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TextSizeDialogContent(
	private val currentTextSize: String,
	private val onTextSizeSelected: (String) -> Unit,
	private val onDismiss: () -> Unit,
) : @Composable () -> Unit {

	@Composable
	override fun invoke() {

		Column(
			modifier = Modifier.padding(24.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {

			Text(
				text = "Масштаб текста",
				style = MaterialTheme.typography.titleLarge,
			)

			Spacer(modifier = Modifier.height(16.dp))

			// Keys are compared exactly, so a currentTextSize matching none of small, normal,
			// large or extra_large leaves every option unselected.
			DialogOption(
				"Маленький",
				currentTextSize == "small",
				{ onTextSizeSelected("small") },
			)

			DialogOption(
				"Обычный",
				currentTextSize == "normal",
				{ onTextSizeSelected("normal") },
			)

			DialogOption(
				"Большой",
				currentTextSize == "large",
				{ onTextSizeSelected("large") },
			)

			DialogOption(
				"Очень большой",
				currentTextSize == "extra_large",
				{ onTextSizeSelected("extra_large") },
			)

			Spacer(modifier = Modifier.height(24.dp))

			// fillMaxWidth followed by wrapContentWidth(End) keeps the button at its own size but
			// pushes it to the right edge.
			Button(
				onClick = onDismiss,
				modifier = Modifier
					.fillMaxWidth()
					.wrapContentWidth(Alignment.End),
			) {

				Text(text = "Отмена")
			}
		}
	}
}
