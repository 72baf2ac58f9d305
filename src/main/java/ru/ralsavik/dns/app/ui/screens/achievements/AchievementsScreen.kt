/*
 * Shows the user's gamification progress: a summary of level and XP, a scrolling list of badges,
 * and a button that opens a bottom sheet describing levels. One saveable flag, showLevels,
 * controls the sheet: the button sets it to true and dismissing the sheet sets it back to false.
 * The screen only reads the passed-in state. In the sheet it marks each level row by comparing
 * that row's level number with state.level. badgeIcon turns a badge's icon name string into a
 * Material icon and falls back to a default for names it does not know.
 */
package ru.ralsavik.dns.app.ui.screens.achievements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.domain.model.GamificationState
import ru.ralsavik.dns.app.ui.components.GamificationSummary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementsScreen(
    state: GamificationState,
) {
    // rememberSaveable keeps the sheet open across configuration changes such as rotation. The
    // sheet is composed only while this flag is true, so dismissing it removes the sheet from the
    // composition.
    var showLevels by rememberSaveable { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-expanded
    // stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    if (showLevels) {
        ModalBottomSheet(
            onDismissRequest = { showLevels = false },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                Text(
                    text = "Описание уровней",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                LazyColumn {
                    // The table always shows exactly 10 levels, numbered from 1. Level n needs
                    // 100 * (n - 1)^2 XP (calcLevel is floor(sqrt(xp / 100)) + 1), so level 3 needs 400.
                    items(10) { index ->
                        val level = index + 1
                        // Levels up to and including the current one count as reached. For
                        // example, with state.level = 3, rows 1 to 3 get a check mark and rows 4
                        // to 10 get an empty circle. A state.level above 10 marks all ten rows as
                        // reached.
                        val isReached = level <= state.level
                        ListItem(
                            leadingContent = {
                                if (isReached) {
                                    Icon(Icons.Filled.CheckCircle, contentDescription = null)
                                } else {
                                    Icon(Icons.Filled.RadioButtonUnchecked, contentDescription = null)
                                }
                            },
                            headlineContent = { Text("$level. ${level.levelName()}") },
                            supportingContent = {
                                Text(
                                    text = "Нужно XP: ${100 * (level - 1) * (level - 1)}",
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // Уровень и XP пользователя над списком значков
        Box(modifier = Modifier.padding(16.dp)) {
            GamificationSummary(state)
        }
        // weight(1f) gives the badge list whatever height is left between the summary and the
        // button. This keeps the button visible at the bottom while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            // The row count equals the badge count. With no badges the list is empty, but the
            // summary and the levels button still show.
            items(state.badges.size, itemContent = AchievementsItemContent(state.badges))
        }
        // navigationBarsPadding keeps the button clear of the system navigation bar. Tapping it
        // only flips showLevels, and the sheet above appears on the next recomposition.
        TextButton(
            onClick = { showLevels = true },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(8.dp)
                .navigationBarsPadding(),
        ) {
            Text("Описание уровней")
        }
    }
}

/**
 * Any name other than the four listed maps to EmojiEvents, so every badge gets an icon.
 */
fun badgeIcon(name: String): ImageVector = when (name) {
    "star" -> Icons.Filled.Star
    "star_outline" -> Icons.Outlined.StarOutline
    "military_tech" -> Icons.Filled.MilitaryTech
    "workspace_premium" -> Icons.Filled.WorkspacePremium
    else -> Icons.Filled.EmojiEvents
}
