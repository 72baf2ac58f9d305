package ru.ralsavik.dns.app.ui.theme

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import ru.ralsavik.dns.app.data.model.AppSettings
import timber.log.Timber

// Composition Local для передачи масштаба шрифта.
val LocalFontScale = staticCompositionLocalOf { 1.0f }

/**
 * The static locals below hold defaults used outside RalsavikTheme. Changing a provided value
 * recomposes the whole subtree beneath the provider.
 */
val LocalAppFontType = staticCompositionLocalOf { AppSettings.FontType.DEFAULT.value }

val LocalAppFontScale = staticCompositionLocalOf { 1.0f }

val LocalIsAppInDarkTheme = staticCompositionLocalOf { false }

// Fluent Design светлая цветовая схема
private val FluentLightColorScheme = lightColorScheme(
    primary = Color(0xFF0078D4),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEFF6FC),
    onPrimaryContainer = Color(0xFF0078D4),
    secondary = Color(0xFF5E5E5E),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF5F5F5),
    onSecondaryContainer = Color(0xFF2D2D2D),
    tertiary = Color(0xFF107C10),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFEAF7EA),
    onTertiaryContainer = Color(0xFF107C10),

    background = Color(0xFFFAFAFA),
    onBackground = Color(0xFF202020),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF202020),
    surfaceVariant = Color(0xFFF2F2F2),
    onSurfaceVariant = Color(0xFF505050),

    error = Color(0xFFD83B01),
    onError = Color.White,
    errorContainer = Color(0xFFFEE8E8),
    onErrorContainer = Color(0xFFD83B01),

    outline = Color(0xFFBEBEBE)
)

// Fluent Design темная цветовая схема
private val FluentDarkColorScheme = darkColorScheme(
    primary = Color(0xFF2899F5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF104378),
    onPrimaryContainer = Color(0xFFADD6FF),
    secondary = Color(0xFFBBBBBB),
    onSecondary = Color(0xFF1F1F1F),
    secondaryContainer = Color(0xFF404040),
    onSecondaryContainer = Color(0xFFEBEBEB),
    tertiary = Color(0xFF30CF30),
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF0F5F0F),
    onTertiaryContainer = Color(0xFFB5E8B5),

    background = Color(0xFF121212),
    onBackground = Color(0xFFEBEBEB),
    surface = Color(0xFF1F1F1F),
    onSurface = Color(0xFFEBEBEB),
    surfaceVariant = Color(0xFF2D2D2D),
    onSurfaceVariant = Color(0xFFBEBEBE),

    error = Color(0xFFFF8C61),
    onError = Color.Black,
    errorContainer = Color(0xFF932800),
    onErrorContainer = Color(0xFFFFDAD0),

    outline = Color(0xFF6E6E6E)
)

val Shapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(16.dp)
)

// Функция для получения масштаба шрифта на основе настроек.
fun getFontScale(textSize: String): Float {
    // Any unrecognised or empty value falls back to the NORMAL scale, never an error.
    return when (textSize) {
        AppSettings.TextSize.SMALL.value -> AppSettings.TextSize.SMALL.scale
        AppSettings.TextSize.LARGE.value -> AppSettings.TextSize.LARGE.scale
        AppSettings.TextSize.EXTRA_LARGE.value -> AppSettings.TextSize.EXTRA_LARGE.scale
        else -> AppSettings.TextSize.NORMAL.scale
    }
}

/**
 * Unrecognised values fall back to FontFamily.Default. The condensed and thin families are the
 * names the font dialog stores; Android resolves them to its system typefaces.
 */
fun getFontFamily(fontType: String): FontFamily {
    return when (fontType) {
        AppSettings.FontType.SERIF.value -> FontFamily.Serif
        AppSettings.FontType.MONOSPACE.value -> FontFamily.Monospace
        AppSettings.FontType.CONDENSED.fontFamily,
        AppSettings.FontType.THIN.fontFamily -> FontFamily(Typeface.create(fontType, Typeface.NORMAL))
        else -> FontFamily.Default
    }
}

/**
 * Material typography with every text style set in the family chosen by fontType. Sizes and
 * weights stay the Material defaults; the text size setting scales them through the density.
 */
fun createTypography(fontType: String): Typography {
    val fontFamily = getFontFamily(fontType)
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = fontFamily),
        displayMedium = base.displayMedium.copy(fontFamily = fontFamily),
        displaySmall = base.displaySmall.copy(fontFamily = fontFamily),
        headlineLarge = base.headlineLarge.copy(fontFamily = fontFamily),
        headlineMedium = base.headlineMedium.copy(fontFamily = fontFamily),
        headlineSmall = base.headlineSmall.copy(fontFamily = fontFamily),
        titleLarge = base.titleLarge.copy(fontFamily = fontFamily),
        titleMedium = base.titleMedium.copy(fontFamily = fontFamily),
        titleSmall = base.titleSmall.copy(fontFamily = fontFamily),
        bodyLarge = base.bodyLarge.copy(fontFamily = fontFamily),
        bodyMedium = base.bodyMedium.copy(fontFamily = fontFamily),
        bodySmall = base.bodySmall.copy(fontFamily = fontFamily),
        labelLarge = base.labelLarge.copy(fontFamily = fontFamily),
        labelMedium = base.labelMedium.copy(fontFamily = fontFamily),
        labelSmall = base.labelSmall.copy(fontFamily = fontFamily)
    )
}

/**
 * Resolves the light or dark mode, the colour scheme, the text scale and the font family, then
 * provides them to content.
 */
@Composable
fun RalsavikTheme(
    // Используем параметр для темы
    theme: AppSettings.Theme = AppSettings.Theme.SYSTEM,
    // Если true и на устройстве Android 12 (API 31) или новее, используется динамическая цветовая схема.
    dynamicColor: Boolean = false,
    // Текущий размер текста, по умолчанию NORMAL.
    textSize: String = AppSettings.TextSize.NORMAL.value,
    fontType: String = AppSettings.FontType.DEFAULT.value,
    content: @Composable () -> Unit
) {
    // This log runs on every recomposition, not once.
    Timber.d("RalsavikTheme: appThemeMode=$theme, dynamicColor=$dynamicColor, textSize=$textSize, fontType=$fontType")

    // Вычисляем isDarkTheme на основе переданного режима
    val systemInDarkTheme = isSystemInDarkTheme()
    // This when is exhaustive over Theme, so adding a mode forces this mapping to be extended.
    val isEffectiveDarkTheme = when (theme) {
        AppSettings.Theme.LIGHT -> false
        AppSettings.Theme.DARK -> true
        AppSettings.Theme.SYSTEM -> systemInDarkTheme
    }
    Timber.d("Результирующая тема: isEffectiveDarkTheme=$isEffectiveDarkTheme (systemIsDark=$systemInDarkTheme)")

    // Если включён dynamicColor и система поддерживает Android 12 (API 31), используем dynamic цветовые схемы.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (isEffectiveDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        // Иначе используем заранее заданные цветовые схемы, ориентированные на Fluent Design.
        if (isEffectiveDarkTheme) FluentDarkColorScheme else FluentLightColorScheme
    }

    // Вычисляем коэффициент масштабирования шрифтов согласно выбранному размеру текста.
    val scale = getFontScale(textSize)

    val density = LocalDensity.current
    // Only fontScale is multiplied, so sp text grows while dp sizes stay fixed. The system and app
    // scales compound: a system scale of 1.2 and an app scale of 1.1 give 1.32.
    val scaledDensity = Density(
        density = density.density,
        fontScale = density.fontScale * scale
    )

    // Edit mode has no Activity window to recolour, so the block is skipped there.
    val view = LocalView.current
    // Устанавливаем цвет статус-бара по цвету фона, а панели навигации — по цвету поверхности.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar colours follow theme
        // and scheme changes.
        SideEffect {
            // This cast requires the view's context to be an Activity. Any other context type
            // throws here.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Устанавливаем, являются ли иконки статус-бара светлыми, в зависимости от темы.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !isEffectiveDarkTheme

            window.navigationBarColor = colorScheme.surface.toArgb()
            // The icon flags are the inverse of darkness: a light theme needs dark icons, and a
            // dark theme needs light ones.
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !isEffectiveDarkTheme
        }
    }

    // LocalFontScale and LocalAppFontScale always receive the same scale.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalFontScale provides scale,
        LocalAppFontScale provides scale,
        LocalAppFontType provides fontType,
        LocalIsAppInDarkTheme provides isEffectiveDarkTheme
    ) {
        // Typography depends only on fontType and is rebuilt on each recomposition of this block.
        val dynamicTypography = createTypography(fontType)
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = Shapes,
            typography = dynamicTypography,
            content = content
        )
    }
}
