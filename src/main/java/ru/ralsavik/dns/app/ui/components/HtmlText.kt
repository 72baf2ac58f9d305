package ru.ralsavik.dns.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.toColorInt
import androidx.core.text.HtmlCompat
import ru.ralsavik.dns.app.ui.theme.LocalIsAppInDarkTheme

/**
 * Локальные значения для настроек шрифта в HTML-тексте
 */
val LocalAppFontScale = staticCompositionLocalOf { 1f }
/**
 * Only "monospace", "serif" and "dyslexic" change the typeface; any other value gives the default.
 */
val LocalAppFontType = staticCompositionLocalOf { "sans-serif" }

/**
 * Компонент для отображения HTML-текста с адаптацией под текущую тему
 * @param text HTML-текст для отображения
 * @param modifier Модификатор для отображения
 * @param fontSize Размер шрифта (если 0, используется размер из настроек)
 */
@Composable
fun HtmlText(
    text: String, 
    modifier: Modifier = Modifier,
    fontSize: Float = 0f
) {
    // Используем значение из глобального LocalIsAppInDarkTheme
    val isAppInDarkTheme = LocalIsAppInDarkTheme.current
    
    // Получаем масштаб шрифта из LocalAppFontScale
    val appFontScale = LocalAppFontScale.current
    
    // Получаем тип шрифта из LocalAppFontType
    val appFontType = LocalAppFontType.current

    // Подготавливаем HTML-содержимое с учетом темы
    val processedHtml = remember { mutableStateOf("") }
    
    // Внимательно обрабатываем HTML в зависимости от темы
    LaunchedEffect(text, isAppInDarkTheme) {
        // Runs only when text or theme changes. Until the first run, processedHtml is empty and
        // the view shows nothing. Colours are replaced only inside tags, and a code is matched
        // only whole, so visible words and longer codes such as #fff000 stay as they are.
        processedHtml.value = if (isAppInDarkTheme) {
            // В тёмной теме используем исходный HTML
            text
        } else {
            // В светлой теме заменяем все светлые цвета, включая RGB
            var processed = text
            
            // HEX-, RGB- и именованные цвета
            processed = processed.replace(Regex("(#ffffff|#FFFFFF|#fff|#FFF|rgb\\(255,\\s*255,\\s*255\\)|\\bwhite)(?![0-9a-z-])(?=[^<>]*>)", RegexOption.IGNORE_CASE), "black")
            // Alternation tries options left to right, so the six-digit form comes before the
            // three-digit one; otherwise "#ccc" would match the start of "#cccccc" and leave "ccc"
            // behind. The same order holds in every pattern here.
            processed = processed.replace(Regex("(#cccccc|#CCCCCC|#ccc|#CCC|rgb\\(204,\\s*204,\\s*204\\))(?![0-9a-f])", RegexOption.IGNORE_CASE), "black")
            processed = processed.replace(Regex("(#aaaaaa|#AAAAAA|#aaa|#AAA|rgb\\(170,\\s*170,\\s*170\\))(?![0-9a-f])", RegexOption.IGNORE_CASE), "black")
            processed = processed.replace(Regex("(#f8f8f8|#F8F8F8|rgb\\(248,\\s*248,\\s*248\\))(?![0-9a-f])", RegexOption.IGNORE_CASE), "black")
            
            // Удаление style="color: white" и подобных
            processed = processed.replace(Regex("style=\"[^\"]*color:\\s*white[^\"]*\"", RegexOption.IGNORE_CASE), "")
            // Drops the whole style attribute, not only its color. A space after # is allowed,
            // which the earlier replacements do not catch.
            processed = processed.replace(Regex("style=\"[^\"]*color:\\s*#\\s*fff[^\"]*\"", RegexOption.IGNORE_CASE), "")
            
            // Удаление классов text-white
            processed = processed.replace(Regex("class=\"[^\"]*text-white[^\"]*\"", RegexOption.IGNORE_CASE), "")
            
            processed
        }
    }
    
    // update reads processedHtml.value and the composition locals, so it runs again when the
    // effect writes new HTML or a setting changes.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextView(context).apply {
                setTextIsSelectable(true) // Разрешаем выбор и копирование текста
                setMovementMethod(LinkMovementMethod.getInstance()) // Функция для ссылок
                isLongClickable = true // Разрешаем длинное нажатие для выбора текста
                
                // Добавляем отступы для лучшей читаемости
                setPadding(8, 8, 8, 8)
            }
        },
        update = { textView ->
            // Используем размер шрифта либо из параметра, либо из настроек (по умолчанию 16f * масштаб)
            val calculatedSize = if (fontSize > 0f) fontSize else 16f * appFontScale
            
            // Преобразуем HTML с обработанным цветом
            val htmlString = processedHtml.value
            val spanned = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_COMPACT)
            
            // Всегда устанавливаем цвет текста в зависимости от темы
            if (isAppInDarkTheme) {
                // В тёмной теме используем светлый текст
                textView.setTextColor("#E6E1E5".toColorInt())
                textView.setLinkTextColor("#D0BCFF".toColorInt())
                // Eight-digit colors are AARRGGBB, so 0x4D sets about 30% alpha on the selection
                // highlight.
                textView.setHighlightColor("#4D3700B3".toColorInt())
            } else {
                // В светлой теме используем тёмный текст
                textView.setTextColor(Color.BLACK)
                textView.setLinkTextColor("#0000EE".toColorInt())
                // 0x33 is about 20% alpha.
                textView.setHighlightColor("#336200EE".toColorInt())
            }
            
            // Применяем текст только после установки цветов
            textView.text = spanned
            textView.textSize = calculatedSize
            
            // Применяем тип шрифта
            textView.typeface = when (appFontType) {
                "monospace" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                "serif" -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                "dyslexic" -> {
                    // Устанавливаем базовый sans-serif
                    try {
                        // "dyslexic" gets the same sans-serif family. DEFAULT is used only if
                        // creation throws.
                        Typeface.create("sans-serif", Typeface.NORMAL)
                    } catch (e: Exception) {
                        Typeface.DEFAULT
                    }
                }
                // Для всех остальных случаев используем обычный шрифт
                else -> Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
            
            // Принудительно перекрашиваем все оставшиеся белые и светлые спаны
            if (!isAppInDarkTheme) {
                textView.setTextColor(Color.BLACK)
                // A selectable TextView keeps its own Spannable copy of the text; when the text is
                // not Spannable, the span recoloring is skipped and this update call ends here.
                val text = (textView.text as? Spanned)?.let { text ->
                    when (text) {
                        is Spannable -> text
                        else -> null
                    }
                } ?: return@AndroidView
                
                // Находим все ForegroundColorSpan и перекрашиваем их в тёмный цвет
                val foregroundSpans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
                // getSpans returns an array, so adding the replacement span does not change what
                // this loop visits.
                for (span in foregroundSpans) {
                    // Если цвет близок к белому или слишком светлый - заменяем на чёрный
                    val color = span.foregroundColor
                    if (isLightColor(color)) {
                        // Границы берём до удаления спана, после него они недоступны
                        val spanStart = text.getSpanStart(span)
                        val spanEnd = text.getSpanEnd(span)
                        text.removeSpan(span)
                        // The replacement always gets SPAN_EXCLUSIVE_EXCLUSIVE, whatever flags the
                        // removed span had.
                        text.setSpan(
                            ForegroundColorSpan(Color.BLACK),
                            spanStart,
                            spanEnd,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        }
    )
}

/**
 * Проверяет, является ли цвет светлым (близким к белому)
 */
private fun isLightColor(color: Int): Boolean {
    // Darkness is one minus weighted luma over 255, with alpha ignored. Example: #CCCCCC gives
    // 204/255 = 0.8, so darkness is 0.2 and the color counts as light; pure red gives 0.299, so
    // darkness is 0.701 and it stays.
    val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return darkness < 0.5
}

/**
 * Проверяет, является ли цвет тёмным (близким к чёрному)
 */
private fun isDarkColor(color: Int): Boolean {
    // Exact complement of isLightColor, so every color is either light or dark.
    val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return darkness >= 0.5
}

/**
 * Находит Activity в иерархии контекстов
 */
fun Context.findActivity(): Activity? {
    var currentContext: Context = this
    // Walks baseContext links and returns null once the chain reaches a Context that is not a
    // ContextWrapper.
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}

/**
 * Удаляет цветовые спаны и в светлой теме задаёт единый чёрный цвет текста
 */
private fun forceTextColorInLightTheme(context: Context, builder: SpannableStringBuilder, isEffectiveDarkTheme: Boolean): SpannableStringBuilder {
    // По умолчанию считаем, что в тёмной теме цвета не нужно менять
    val shouldChangeColors = !isEffectiveDarkTheme
    
    // Находим все ForegroundColorSpan и удаляем их
    val foregroundSpans = builder.getSpans(0, builder.length, ForegroundColorSpan::class.java)
    // Color spans are removed in both themes, so dark theme also loses the HTML colors. The
    // builder is changed in place and the same instance is returned.
    for (span in foregroundSpans) {
        builder.removeSpan(span)
    }
    
    // Находим все BackgroundColorSpan и удаляем их
    val backgroundSpans = builder.getSpans(0, builder.length, BackgroundColorSpan::class.java)
    for (span in backgroundSpans) {
        builder.removeSpan(span)
    }
    
    // В тёмной теме единый цвет не добавляем
    if (!shouldChangeColors) {
        // In dark theme no color span is left, so the view's own text color applies.
        return builder
    }
    
    // Добавляем единый тёмный ForegroundColorSpan только в светлой теме
    builder.setSpan(
        ForegroundColorSpan(Color.BLACK),
        0,
        builder.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    
    return builder
}
