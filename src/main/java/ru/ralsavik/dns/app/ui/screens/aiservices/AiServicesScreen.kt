/*
 * Hosts the AI services screen and decides which of two views is composed: the license block, or
 * the animated scaffold with the cards. It collects the view model's uiState and
 * vpnPermissionIntent and keeps two local flags, license valid and license screen shown. It hands
 * those flags, with the view model and context, to the card content as MutableState. VPN consent
 * leaves the view model as an intent, is launched through an activity-result launcher, and returns
 * via onVpnPermissionResult. The Premium dialog is composed outside the if, so it can appear over
 * either view.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import ru.ralsavik.dns.app.RalsavikApplication
import ru.ralsavik.dns.app.ui.components.PremiumSubscriptionDialog
import ru.ralsavik.dns.app.ui.screens.licensing.LicenseBlockScreen
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

/**
 * Экран «AI-сервисы» (маршрут ai_services): карточка DNS через VPN, диалог Premium и экран
 * лицензии, если её нет.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiServicesContent(
    navController: NavController,
    viewModel: AiServicesViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // Both flags are plain remembered state and are lost on a configuration change. After rotation
    // the license check runs again, starting from false, and the license screen is closed.
    val isLicenseValid = remember { mutableStateOf(false) }
    val showLicenseScreen = remember { mutableStateOf(false) }

    // Until the check answers, the license counts as not valid, so enabling stays blocked.
    LaunchedEffect(Unit) {
        // as? yields null when the application object is not RalsavikApplication. licenseManager
        // is then null, and the elvis operator leaves the flag false.
        val licenseManager = (context.applicationContext as? RalsavikApplication)?.licenseManager
        isLicenseValid.value = licenseManager?.isLicenseValid(false) ?: false
    }

    // Согласие на VPN: интент из модели запускается здесь, результат возвращается в модель.
    val vpnPermissionIntent by viewModel.vpnPermissionIntent.collectAsState()
    // The launcher is registered during composition, as rememberLauncherForActivityResult
    // requires, and it outlives recompositions. Only the resultCode reaches the view model; the
    // returned data intent is ignored.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.onVpnPermissionResult(result.resultCode)
    }
    // Keyed on the intent, so each new non-null value launches the consent screen once. A null
    // value does nothing.
    LaunchedEffect(vpnPermissionIntent) {
        vpnPermissionIntent?.let { vpnPermissionLauncher.launch(it) }
    }

    // While the license screen is shown, the scaffold leaves composition entirely, so its
    // remembered transition state and scroll position are discarded.
    if (showLicenseScreen.value) {
        // onPurchaseClick first closes the license screen and only then runs the purchase action
        // built here.
        val purchase = AiServicesPurchaseAction(context, viewModel)
        LicenseBlockScreen(
            onPurchaseClick = {
                showLicenseScreen.value = false
                purchase()
            },
            onDismiss = { showLicenseScreen.value = false }
        )
    } else {
        // Starts hidden and targets visible, so the content animates in once.
        val contentVisible = remember { MutableTransitionState(false).apply { targetState = true } }
        // The transition state is remembered inside this branch. Returning from the license screen
        // therefore creates it anew, and the content animates in again.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("AI-сервисы") },
                    navigationIcon = AiServicesBackButtonContent { navController.navigateUp() }
                )
            }
        ) { paddingValues ->
            AnimatedVisibility(
                visibleState = contentVisible,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                content = AiServicesContent(uiState, isLicenseValid, viewModel, context, showLicenseScreen)
            )
        }
    }

    // Composed after both branches, so it draws over the license screen as well. Dismissal goes to
    // hidePremiumDialog, and purchase uses a fresh AiServicesPurchaseAction.
    if (uiState.value.showPremiumDialog) {
        PremiumSubscriptionDialog(
            onDismiss = viewModel::hidePremiumDialog,
            onPurchaseClick = AiServicesPurchaseAction(context, viewModel)
        )
    }
}
