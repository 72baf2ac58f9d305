/*
 * Builds the font picker body as a padded column with a title, five font options and a cancel
 * button. Nothing here closes the dialog or stores the choice. Each option forwards its fixed
 * family key to onFontSelected, and the button only calls onDismiss. The caller therefore decides
 * whether picking a font also dismisses the dialog.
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

@Composable
internal fun FontDialogContent(
    currentFont: String,
    onFontSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Выбор шрифта", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp))

        // Each option's selected flag comes from an exact string match. An unmatched currentFont
        // such as "Serif" leaves none of the five options marked.
        DialogOption("По умолчанию", currentFont == "sans-serif") { onFontSelected("sans-serif") }
        DialogOption("С засечками", currentFont == "serif") { onFontSelected("serif") }
        DialogOption("Моноширинный", currentFont == "monospace") { onFontSelected("monospace") }
        DialogOption("Сжатый", currentFont == "sans-serif-condensed") { onFontSelected("sans-serif-condensed") }
        DialogOption("Тонкий", currentFont == "sans-serif-thin") { onFontSelected("sans-serif-thin") }

        Spacer(modifier = Modifier.height(24.dp))

        // fillMaxWidth followed by wrapContentWidth(End) stretches the slot across the column and
        // pushes the button to its right edge.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.End)
        ) {
            Text("Отмена")
        }

    }
}
