/*
 * Renders a news item's HTML body inside a platform TextView hosted in Compose. The TextView is
 * created once in factory. The update block reapplies text size, typeface, colors and the parsed
 * HTML whenever the values it reads change. Inline images are fetched through CoilImageGetter,
 * which is handed the TextView itself. The shown item is selectedNews when it is non-null,
 * otherwise item.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.imageLoader
import ru.ralsavik.dns.app.data.model.NewsItem
import ru.ralsavik.dns.app.ui.theme.LocalAppFontScale
import ru.ralsavik.dns.app.ui.theme.LocalAppFontType

/**
 * HTML-текст новости: ссылки кликабельны, изображения <img> загружаются через Coil
 * ([CoilImageGetter]). Берётся полный текст, а без него — краткое описание.
 */
@Composable
internal fun NewsDetailBody(
    isDarkTheme: Boolean,
    item: NewsItem,
    selectedNews: NewsItem?,
    context: Context
) {
    val news = selectedNews ?: item
    // A blank full text, empty or whitespace only, falls back to the description.
    val html = news.fullText.ifBlank { news.description }
    // App font settings are read from composition locals here, because the view lambdas run
    // outside composition.
    val fontScale = LocalAppFontScale.current
    val fontType = LocalAppFontType.current
    // Base size is 16 times the app font scale in the textSize setter's sp units, so a scale of
    // 1.25 gives 20sp.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { ctx ->
            TextView(ctx).apply {
                // Ссылки в тексте открываются нажатием
                movementMethod = LinkMovementMethod.getInstance()
                setTextIsSelectable(true)
            }
        },
        update = { textView ->
            textView.textSize = fontScale * 16f
            textView.typeface = when (fontType) {
                FontType.MONOSPACE -> Typeface.MONOSPACE
                FontType.SERIF -> Typeface.SERIF
                else -> Typeface.create(FontType.DEFAULT, Typeface.NORMAL)
            }
            if (isDarkTheme) {
                textView.setTextColor(Color.parseColor("#E6E1E5"))
                textView.setLinkTextColor(Color.parseColor("#D0BCFF"))
            } else {
                textView.setTextColor(Color.BLACK)
                textView.setLinkTextColor(Color.parseColor("#6200EE"))
            }
            textView.text = HtmlCompat.fromHtml(
                html,
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                CoilImageGetter(textView, context, context.imageLoader),
                null
            )
        }
    )
}
