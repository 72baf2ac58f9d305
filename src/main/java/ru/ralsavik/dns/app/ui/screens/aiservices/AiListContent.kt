/*
 * Shows a tabbed picker of four AI services and a card for the service whose tab is selected. The
 * service list is rebuilt on every composition from string resources and bundled icons.
 * selectedTabIndex is the only local state, and it picks both the highlighted tab and the card
 * contents. The card's button passes the selected service to openService, which is built from the
 * context and the theme's primary colour as an ARGB int.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.data.model.AiService

/**
 * Экран «AI-сервисы» из меню (маршрут ai_list): вкладки сервисов, выбранный открывается во
 * встроенной вкладке браузера.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiListContent(navController: NavController) {
    val context = LocalContext.current
    // Rebuilt on each composition rather than remembered, because stringResource must be read
    // during composition. Order matters, because tab positions index into this list.
    val aiServices = listOf(
        AiService(stringResource(R.string.chatgpt_title), stringResource(R.string.chatgpt_description), "https://chatgpt.com", R.drawable.ic_openai),
        AiService(stringResource(R.string.claude_title), stringResource(R.string.claude_description), "https://claude.ai", R.drawable.ic_claude),
        AiService(stringResource(R.string.grok_title), stringResource(R.string.grok_description), "https://grok.com", R.drawable.ic_grok),
        AiService(stringResource(R.string.yandexgpt_title), stringResource(R.string.yandexgpt_description), "https://alice.yandex.ru", R.drawable.ic_yandex)
    )
    // Starts at the first service. It uses remember rather than rememberSaveable, so a
    // configuration change such as rotation resets it to 0.
    val selectedTabIndex = remember { mutableIntStateOf(0) }
    val openService = OpenServiceInCustomTab(context, MaterialTheme.colorScheme.primary.toArgb())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ai_list_title)) },
                navigationIcon = { NavigateBackButtonContent { navController.navigateUp() }() }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The row highlights selectedTabIndex. The tabs themselves come from TabsContent,
            // which receives the same list and the same state object.
            ScrollableTabRow(selectedTabIndex = selectedTabIndex.intValue) {
                TabsContent(aiServices, selectedTabIndex)()
            }
            // Indexes the list directly, so with four services the index must stay within 0..3.
            // For example, index 2 shows the third entry.
            val service = aiServices[selectedTabIndex.intValue]
            Text(
                text = stringResource(R.string.ai_list_description),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Color.Unspecified turns tinting off, so the drawable keeps its own colours.
                    // contentDescription is null because the service name is shown right below.
                    Icon(
                        painter = painterResource(id = service.iconResId),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(text = service.name, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(text = service.description, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    // The click runs openService with the service captured in this composition,
                    // which is the one for the current tab.
                    Button(onClick = { openService(service) }) {
                        Text("Открыть")
                    }
                }
            }
        }
    }
}
