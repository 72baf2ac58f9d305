/*
 * Shows a scrolling column of about texts: a heading, the app name, a version line and two
 * description paragraphs. Only the version comes from AboutViewModel's uiState, and the rest are
 * string resources. By default the view model is a Hilt instance scoped to the current navigation
 * entry.
 */
package ru.ralsavik.dns.app.ui.screens.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.viewmodels.AboutViewModel

/**
 * Экран «О приложении»: название, версия и описание приложения.
 */
@Composable
fun AboutScreen(viewModel: AboutViewModel = hiltViewModel()) {
    val uiState by viewModel.uiState.collectAsState()

    // verticalScroll is applied before padding, so the 16dp inset scrolls with the text, and
    // spacedBy puts 8dp between each pair of lines.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = stringResource(R.string.about_title), style = MaterialTheme.typography.headlineSmall)
        Text(text = stringResource(R.string.about_app), style = MaterialTheme.typography.titleMedium)
        // The version line is built in code around versionName; for example, versionName 1.2 shows
        // as "Версия 1.2".
        Text(
            text = "Версия ${uiState.versionName}",
            style = MaterialTheme.typography.bodyMedium
        )
        Text(text = stringResource(R.string.about_app_desc), style = MaterialTheme.typography.bodyMedium)
        Text(text = stringResource(R.string.about_description), style = MaterialTheme.typography.bodyMedium)
    }
}
