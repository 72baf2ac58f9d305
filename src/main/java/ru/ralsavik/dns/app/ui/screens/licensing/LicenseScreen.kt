/*
 * Shows a blocking screen telling the user that a feature needs an active license, with one action
 * to buy and one to leave. LicenseBlockScreen builds a scrolling, centered column inside a
 * Scaffold: an animated icon, the explanation text, a card and two buttons. The buttons only
 * forward taps to onPurchaseClick and onDismiss, so the caller decides what buying and leaving do.
 * FeatureItem draws one icon-and-text row whose text color, onSecondaryContainer, pairs with the
 * secondaryContainer background of the card in LicenseBlockScreen.
 */
package ru.ralsavik.dns.app.ui.screens.licensing

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Экран блокировки: функция требует лицензии, которой нет. Кнопка покупки ведёт к оформлению
 * подписки, «Не сейчас» закрывает экран.
 */
@Composable
fun LicenseBlockScreen(
    onPurchaseClick: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts hidden and targets visible, so the lock icon animates in once when the screen opens.
    val iconVisible = remember { MutableTransitionState(false).apply { targetState = true } }

    // Scaffold padding comes before verticalScroll, so the scrolled area starts below the top bar.
    // The inner 24.dp padding comes after it, so that padding scrolls together with the content.
    Scaffold(topBar = `ComposableSingletons$LicenseBlockScreenKt`.`lambda-2`) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The remembered iconVisible state drives this, so the fade and scale run together
            // once on first show and are not replayed on recomposition.
            AnimatedVisibility(
                visibleState = iconVisible,
                enter = fadeIn() + scaleIn(),
                content = `ComposableSingletons$LicenseBlockScreenKt`.`lambda-3`
            )
            Text(
                text = "Для этой функции нужна активная лицензия. Оформите подписку, чтобы её получить.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The card background is secondaryContainer, the surface that FeatureItem's text color
            // is chosen for.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                content = `ComposableSingletons$LicenseBlockScreenKt`.`lambda-4`
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Full-width purchase button; the tap goes straight to onPurchaseClick, and no state
            // is kept here.
            Button(
                onClick = onPurchaseClick,
                modifier = Modifier.fillMaxWidth(),
                content = `ComposableSingletons$LicenseBlockScreenKt`.`lambda-5`
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Text-only button for the lesser action, calling onDismiss.
            TextButton(
                onClick = onDismiss,
                content = `ComposableSingletons$LicenseBlockScreenKt`.`lambda-6`
            )
        }
    }
}

/**
 * Строка списка преимуществ: значок и текст.
 */
@Composable
internal fun FeatureItem(text: String, icon: ImageVector) {
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There is no content description, so accessibility services read only the text next to
        // the icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}
