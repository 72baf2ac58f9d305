package ru.ralsavik.dns.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.ralsavik.dns.app.R

// Content of the "activate premium" button.
internal val ActivatePremiumButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.activate_premium),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium
    )
}
