/*
 * Builds the AI services screen body as a lambda run in an AnimatedVisibility scope. It stacks a
 * bold title, a muted description, a main elevated card and a secondary outlined card from top to
 * bottom. The caller supplies the UI state, view model, context and two flags, and all of them
 * pass unchanged to AiServicesCardContent. The flags arrive as MutableState objects rather than
 * plain values, so they should be the same instances the surrounding screen observes. The outlined
 * card takes no inputs.
 */
package ru.ralsavik.dns.app.ui.screens.aiservices

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesUiState
import ru.ralsavik.dns.app.ui.viewmodels.AiServicesViewModel

/**
 * The returned lambda has AnimatedVisibilityScope as its receiver, so it fits the content slot of
 * AnimatedVisibility, though the body never uses the scope.
 */
internal fun AiServicesContent(
    uiState: State<AiServicesUiState>,
    isLicenseValid: MutableState<Boolean>,
    viewModel: AiServicesViewModel,
    context: Context,
    showLicenseScreen: MutableState<Boolean>
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.ai_services_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Spacing is 8 dp between the title and the description, then 24 dp above and below the
        // main card.
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.ai_services_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp)
        ) {
            AiServicesCardContent(
                uiState = uiState,
                isLicenseValid = isLicenseValid,
                viewModel = viewModel,
                context = context,
                showLicenseScreen = showLicenseScreen
            )
        }
        Spacer(Modifier.height(24.dp))
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            AiServicesOutlinedCardContent()
        }
    }
}
