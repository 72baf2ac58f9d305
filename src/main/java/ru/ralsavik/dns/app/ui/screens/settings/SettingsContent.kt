/*
 * Draws the settings tab as one scrolling column of sections: appearance, notifications, news, VPN
 * and DNS, and Premium. Every row reads its value from the view model's uiState snapshot and sends
 * changes back through view-model methods. Remembered Boolean flags, set by rows or by events from
 * the model, decide which of four dialogs are composed after the column. Choosing an option in a
 * dialog saves it and clears the flag. A separate path takes a VPN consent intent from the model,
 * launches it, and returns the result code. The private helpers at the bottom turn stored strings
 * into Russian labels and lay out section titles and rows.
 */
package ru.ralsavik.dns.app.ui.screens.settings

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import ru.ralsavik.dns.app.data.model.AppSettings
import ru.ralsavik.dns.app.data.network.RssCategories
import ru.ralsavik.dns.app.data.repository.SettingsRepository
import ru.ralsavik.dns.app.navigation.NavDestinations
import ru.ralsavik.dns.app.ui.viewmodels.SettingsViewModel

/**
 * Экран настроек (вкладка «Настройки»).
 *
 * The view model is the activity's own instance, the one MainActivity reads uiState from, so a
 * theme, font or text size chosen here is applied to the running app at once.
 */
@Composable
fun SettingsContent(
    navController: NavController,
    viewModel: SettingsViewModel = hiltViewModel(LocalContext.current as ComponentActivity)
) {
    // The context is handed to event handling, to the purchase handler and to the DNS-over-VPN
    // toggle. The toggle casts it with as?, so a context that is not an Activity reaches the model
    // as null.
    val context = LocalContext.current
    // Delegated read: each new uiState emission recomposes the screen, and every row below takes
    // its checked state or label from this one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // This is kept as a State holder instead of being unwrapped with by. What the purchase handler
    // receives is the holder itself, not the value seen at this composition.
    val billingInitialized = viewModel.ruStoreBillingInitialized.collectAsState()

    // Each of these flags gates one dialog drawn after the column. Rows or events set it to true,
    // and dismissing or choosing an option sets it back to false.
    val showFontDialog = remember(ShowFontDialogState)
    val showTextSizeDialog = remember(ShowTextSizeDialogState)
    val showSubscriptionRequiredDialog = remember(ShowSubscriptionRequiredDialogState)
    // This flag starts false, so the category dialog is closed on first composition. remember
    // keeps it across recompositions but not once the screen leaves composition.
    val showCategoryDialog = remember { mutableStateOf(false) }

    // One handler serves both the Premium card's button and the confirm button of the
    // subscription-required dialog. The call is not wrapped in remember, so it runs again on each
    // recomposition.
    val purchasePremium = PurchasePremiumClick(context, viewModel, showSubscriptionRequiredDialog, billingInitialized)

    // Keyed on the view model, so the collector starts once while the screen is composed. It is
    // cancelled when the screen leaves and restarted only if a different view model instance is
    // supplied.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            handleUiEvent(event, context, navController, showSubscriptionRequiredDialog)
        }
    }

    // Согласие на VPN: интент из модели запускается здесь, результат возвращается в модель,
    // которая включает VPN или откатывает переключатель.
    val vpnPermissionIntent by viewModel.vpnPermissionIntent.collectAsState()
    // Registered during composition. Only the result code is forwarded, and the Intent returned
    // with the result is ignored.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onVpnPermissionResult(result.resultCode)
    }
    // Re-runs only when the intent value changes. A null value launches nothing, and a non-null
    // intent that stays equal across recompositions is launched once, not on every recomposition.
    LaunchedEffect(vpnPermissionIntent) {
        vpnPermissionIntent?.let { vpnPermissionLauncher.launch(it) }
    }

    // verticalScroll comes before padding, so the 16 dp inset is part of the scrolled content and
    // moves with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // Each theme option is marked when uiState.darkMode equals that option's value. A stored
        // value that matches none of them leaves all three unmarked.
        SettingsSectionTitle("Оформление")
        DialogOption("Светлая тема", uiState.darkMode == SettingsRepository.DarkMode.LIGHT.value) {
            viewModel.changeTheme(SettingsRepository.DarkMode.LIGHT)
        }
        DialogOption("Тёмная тема", uiState.darkMode == SettingsRepository.DarkMode.DARK.value) {
            viewModel.changeTheme(SettingsRepository.DarkMode.DARK)
        }
        DialogOption("Как в системе", uiState.darkMode == SettingsRepository.DarkMode.FOLLOW_SYSTEM.value) {
            viewModel.changeTheme(SettingsRepository.DarkMode.FOLLOW_SYSTEM)
        }
        // The method reference passes the switch's new Boolean straight to the model. The switch
        // then shows whatever uiState reports, not a local copy.
        SettingsSwitchRow(
            title = "Динамические цвета",
            subtitle = "Цвета из обоев устройства (Android 12 и новее)",
            checked = uiState.dynamicColors,
            onCheckedChange = viewModel::setDynamicColors
        )
        // These rows only open dialogs. Their subtitle is the label of the stored value: for
        // example, a stored SERIF family shows «С засечками».
        SettingsClickableRow("Шрифт", fontLabel(uiState.fontType)) { showFontDialog.value = true }
        SettingsClickableRow("Масштаб текста", textSizeLabel(uiState.textSize)) { showTextSizeDialog.value = true }

        SettingsSectionTitle("Уведомления")
        SettingsSwitchRow(
            title = "Уведомления о новостях",
            subtitle = "Проверять новые статьи в фоне",
            checked = uiState.notificationsEnabled,
            onCheckedChange = viewModel::setNotificationsEnabled
        )
        SettingsSwitchRow(
            title = "Только важные новости",
            subtitle = "Уведомлять только о важных новостях",
            checked = uiState.notifyImportantOnly,
            onCheckedChange = SettingsToggleCheckedChange(viewModel::toggleNotifyImportantOnly)
        )

        SettingsSectionTitle("Новости")
        // The subtitle shows the stored category string as it is, with no label mapping.
        SettingsClickableRow("Категория по умолчанию", uiState.defaultCategory) { showCategoryDialog.value = true }
        // Clearing the cache is a single view-model call, with no confirmation and no local state.
        OutlinedButton(
            onClick = viewModel::clearNewsCache,
            modifier = Modifier.padding(vertical = 8.dp),
            content = SettingsScreenSingletons.clearNewsCacheButtonContent
        )

        SettingsSectionTitle("VPN и DNS")
        // Switch changes go to toggleDnsOverVpn together with the current context cast to
        // Activity. When the context is not an Activity, the model receives null.
        SettingsSwitchRow(
            title = "DNS через VPN",
            subtitle = "Запросы DNS идут через VPN (Premium)",
            checked = uiState.dnsOverVpnEnabled,
            onCheckedChange = SettingsToggleCheckedChange { viewModel.toggleDnsOverVpn(context as? Activity) }
        )
        // This row leaves the tab through the NavController instead of opening a dialog.
        SettingsClickableRow("Режим подключения", "DNS или резервный сервер (PAC)") {
            navController.navigate(NavDestinations.VpnModeSettings.route)
        }

        SettingsSectionTitle("Premium")
        // isPremium alone chooses between the active card and the offer card with its purchase
        // button.
        if (uiState.isPremium) {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                content = SettingsScreenSingletons.premiumActiveCardContent
            )
        } else {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                // premiumOfferText is a ColumnScope extension lambda. It is invoked with the
                // card's own scope as receiver, so its text sits above the button in the same
                // column.
                SettingsScreenSingletons.premiumOfferText(this)
                Button(
                    onClick = purchasePremium,
                    modifier = Modifier.padding(16.dp),
                    content = SettingsScreenSingletons.purchasePremiumButtonContent
                )
            }
        }
    }

    // Dialogs are declared after the column and composed only while their flag is true. Clearing
    // the flag removes the dialog from composition.
    if (showFontDialog.value) {
        Dialog(onDismissRequest = { showFontDialog.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                // Choosing a font both saves it and closes the dialog. Dismissing only closes it,
                // so the stored font stays unchanged.
                FontDialogContent(
                    currentFont = uiState.fontType,
                    onFontSelected = { fontType ->
                        viewModel.setFontType(fontType)
                        showFontDialog.value = false
                    },
                    onDismiss = { showFontDialog.value = false }
                )
            }
        }
    }

    if (showTextSizeDialog.value) {
        Dialog(onDismissRequest = { showTextSizeDialog.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                // The dialog content is constructed with the same kind of callbacks as the font
                // dialog and then invoked as a composable by the trailing ().
                TextSizeDialogContent(
                    currentTextSize = uiState.textSize,
                    onTextSizeSelected = { textSize ->
                        viewModel.setTextSize(textSize)
                        showTextSizeDialog.value = false
                    },
                    onDismiss = { showTextSizeDialog.value = false }
                )()
            }
        }
    }

    if (showCategoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showCategoryDialog.value = false },
            title = SettingsScreenSingletons.defaultCategoryDialogTitle,
            text = {
                Column {
                    // The options are the keys of categoriesMap, in the map's iteration order. The
                    // marked option is the key equal to the stored defaultCategory, and tapping
                    // one saves that key and closes the dialog.
                    RssCategories.categoriesMap.keys.forEach { category ->
                        DialogOption(category, uiState.defaultCategory == category) {
                            viewModel.setDefaultCategory(category)
                            showCategoryDialog.value = false
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { showCategoryDialog.value = false },
                    content = SettingsScreenSingletons.closeDialogButtonContent
                )
            }
        )
    }

    // The same dismiss value is used for an outside tap or back and for the close button. The
    // confirm button reuses the purchase handler.
    if (showSubscriptionRequiredDialog.value) {
        val dismiss = DismissSubscriptionDialog(showSubscriptionRequiredDialog)
        AlertDialog(
            onDismissRequest = dismiss,
            title = SettingsScreenSingletons.subscriptionRequiredTitle,
            text = SettingsScreenSingletons.subscriptionRequiredText,
            confirmButton = {
                Button(onClick = purchasePremium, content = SettingsScreenSingletons.subscribeButtonContent)
            },
            dismissButton = {
                TextButton(onClick = dismiss, content = SettingsScreenSingletons.closeButtonContent)
            }
        )
    }
}

/**
 * Maps a stored font-family string to a Russian label. Any value other than the four listed falls
 * through to «По умолчанию».
 */
private fun fontLabel(fontType: String): String = when (fontType) {
    AppSettings.FontType.SERIF.fontFamily -> "С засечками"
    AppSettings.FontType.MONOSPACE.fontFamily -> "Моноширинный"
    AppSettings.FontType.CONDENSED.fontFamily -> "Сжатый"
    AppSettings.FontType.THIN.fontFamily -> "Тонкий"
    else -> "По умолчанию"
}

/**
 * Same pattern for text size: SMALL, LARGE and EXTRA_LARGE have their own labels, and every other
 * string gives «Обычный».
 */
private fun textSizeLabel(textSize: String): String = when (textSize) {
    AppSettings.TextSize.SMALL.value -> "Маленький"
    AppSettings.TextSize.LARGE.value -> "Большой"
    AppSettings.TextSize.EXTRA_LARGE.value -> "Очень большой"
    else -> "Обычный"
}

@Composable
private fun SettingsSectionTitle(text: String) {
    // The space sits above the title, so even the first section starts 16 dp below the column's
    // own padding.
    Spacer(modifier = Modifier.height(16.dp))
    Text(text = text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
private fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left after the spacer and the switch.
        // Long subtitles therefore wrap instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge)
            Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The switch is controlled: it displays checked and only reports the requested value, so
        // it flips only when the caller's state changes.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun SettingsClickableRow(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable is applied before padding, so the 12 dp vertical padding is part of the touch
    // area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.bodyLarge)
        Text(text = subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
