package ru.ralsavik.dns.app.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable-лямбды экрана настроек, хранимые как синглтоны.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Each field holds one shared instance, so callers get the same reference on every
     * recomposition. The Int is the group key and must stay unchanged; the cast is unchecked,
     * hence the suppression.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1336936415, false, `ComposableSingletons$SettingsScreenKt$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    /**
     * Class suffixes do not follow field numbers: this uses $3, lambda_10 uses $2.
     */
    internal var lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-327522630, false, `ComposableSingletons$SettingsScreenKt$3`.INSTANCE)
            as Function3<ColumnScope, Composer, Int, Unit>

    internal var lambda_3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1805735094, false, `ComposableSingletons$SettingsScreenKt$4`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1739383143, false, `ComposableSingletons$SettingsScreenKt$5`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal var lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(175391838, false, `ComposableSingletons$SettingsScreenKt$6`.INSTANCE)
            as Function2<Composer, Int, Unit>

    /**
     * Fields are var, so assigning one replaces the content for every later reader.
     */
    internal var lambda_6: @Composable () -> Unit = {
        VpnPremiumRequiredContent()
    }

    internal var lambda_7: @Composable RowScope.() -> Unit = {
        CloseButtonText()
    }

    internal var lambda_8: @Composable RowScope.() -> Unit = {
        CloseDialogButtonText()
    }

    internal var lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1193748918, false, `ComposableSingletons$SettingsScreenKt$10`.INSTANCE)
            as Function2<Composer, Int, Unit>

    internal var lambda_10: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(755759251, false, `ComposableSingletons$SettingsScreenKt$2`.INSTANCE)
            as Function3<ColumnScope, Composer, Int, Unit>
}
