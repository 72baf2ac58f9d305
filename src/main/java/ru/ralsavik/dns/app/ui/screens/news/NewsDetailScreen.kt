/*
 * Shows the detail screen for one news item: the incoming id is URL-decoded, NewsViewModel is
 * asked to load that item, and the app bar, favorite button and body are drawn inside a
 * slide-and-fade entrance. Body HTML goes to a platform TextView: Jsoup strips images and figures,
 * HtmlCompat turns the rest into spans, and in the light theme overly light foreground colors are
 * recolored black. Font family and size are set when the view is created and again on every
 * update, while text, link and highlight colors are set only at creation. A Context extension
 * walks wrapper contexts to reach the hosting Activity.
 */
package ru.ralsavik.dns.app.ui.screens.news

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.hilt.navigation.compose.hiltViewModel
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.jsoup.Jsoup
import ru.ralsavik.dns.app.R
import ru.ralsavik.dns.app.ui.theme.LocalIsAppInDarkTheme
import ru.ralsavik.dns.app.ui.viewmodels.GamificationViewModel
import ru.ralsavik.dns.app.ui.viewmodels.NewsViewModel
import timber.log.Timber

@Composable
fun NewsDetailScreen(
    newsId: String,
    navigateBack: () -> Unit,
    viewModel: NewsViewModel = hiltViewModel(),
    gamificationViewModel: GamificationViewModel = hiltViewModel()
) {
    val isDarkTheme = LocalIsAppInDarkTheme.current
    val context = LocalContext.current
    // newsState stays a State object so the content reads it later, while selectedNews is
    // unwrapped here, so any change to the selected item recomposes the whole screen.
    val newsState = viewModel.newsState.collectAsState()
    val selectedNews = viewModel.selectedNews.collectAsState().value
    
    // Decoding is cached per raw id. For example, "a%2Fb" becomes "a/b", and a malformed escape
    // such as "%zz" throws, is logged, and the raw id is used unchanged.
    val decodedNewsId = remember(newsId) {
        try {
            URLDecoder.decode(newsId, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            Timber.e(e, "Failed to decode newsId: $newsId")
            newsId
        }
    }

    // The effect is keyed on the decoded id, so loading restarts only when the id changes and not
    // on ordinary recompositions.
    LaunchedEffect(decodedNewsId) {
        viewModel.loadNewsDetails(decodedNewsId)
    }

    // The state starts hidden with target visible, so the enter transition runs on first
    // composition; remember keeps it from replaying on recomposition.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // On entry the content slides up from one full height below with a low-bounce spring and fades
    // in; the exit is a 300 ms slide down with a fade.
    AnimatedVisibility(
        visibleState = visibleState,
        enter = slideInVertically(
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioLowBouncy,
                stiffness = Spring.StiffnessMediumLow
            ),
            initialOffsetY = { fullHeight -> fullHeight }
        ) + fadeIn(),
        exit = slideOutVertically(
            animationSpec = tween(
                durationMillis = 300
            ),
            targetOffsetY = { fullHeight -> fullHeight }
        ) + fadeOut()
    ) {
        // NewsDetailContent returns a function of the padding values, which is called at once with
        // the Scaffold's padding.
        Scaffold(
            topBar = {
                NewsDetailScreenAppBar(
                    selectedNews = selectedNews,
                    navigateBack = navigateBack,
                    context = context
                ).Content()
            },
            floatingActionButton = {
                // Избранное для открытой новости; флаг сохраняется в Room
                if (selectedNews != null) {
                    // The click passes the currently selected item to saveNewsForOffline, and the
                    // icon and its description follow that item's isFavorite flag.
                    FloatingActionButton(onClick = { viewModel.saveNewsForOffline(selectedNews) }) {
                        Icon(
                            imageVector = if (selectedNews.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            contentDescription = stringResource(
                                if (selectedNews.isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites
                            )
                        )
                    }
                }
            },
            content = { paddingValues ->
                NewsDetailContent(
                    isDarkTheme = isDarkTheme,
                    selectedNews = selectedNews,
                    newsState = newsState,
                    gamificationViewModel = gamificationViewModel,
                    context = context
                )(paddingValues)
            }
        )
    }
}

@Composable
fun HtmlTextView(
    html: String,
    modifier: Modifier = Modifier,
    textAppearance: Int = android.R.style.TextAppearance_Material_Body1,
    fontScale: Float = 1.0f,
    fontType: String = "sans-serif",
    isSelectableText: Boolean = false
) {
    val isDarkTheme = LocalIsAppInDarkTheme.current
    val context = LocalContext.current
    
    // The factory lambda is rebuilt whenever a styling input changes, including the theme.
    val factory = remember(fontType, fontScale, textAppearance, isSelectableText, isDarkTheme) {
        { ctx: Context ->
            TextView(ctx).apply {
                // The size is 16 times fontScale, so 1.25 gives 20. setTextAppearance runs after
                // this and may override the size, and update sets it again.
                textSize = fontScale * 16f
                TextViewCompat.setTextAppearance(this, textAppearance)
                if (isSelectableText) {
                    setTextIsSelectable(true)
                    isLongClickable = true
                    setPadding(8, 8, 8, 8)
                }
                // Without a movement method, links in the spanned text would not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
                if (isDarkTheme) {
                    setTextColor(Color.parseColor("#E6E1E5"))
                    setLinkTextColor(Color.parseColor("#D0BCFF"))
                    if (isSelectableText) setHighlightColor(Color.parseColor("#4D3700B3"))
                } else {
                    setTextColor(Color.BLACK)
                    setLinkTextColor(Color.parseColor("#6200EE"))
                    if (isSelectableText) setHighlightColor(Color.parseColor("#336200EE"))
                }
                // "dyslexic" maps to plain sans-serif and falls back to Typeface.DEFAULT if
                // creation throws; any unknown name gets the default face.
                typeface = when (fontType) {
                    "monospace" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                    "serif" -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                    "dyslexic" -> try { Typeface.create("sans-serif", Typeface.NORMAL) } catch (e: Exception) { Typeface.DEFAULT }
                    else -> Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                }
            }
        }
    }
    
    AndroidView(
        modifier = modifier,
        factory = factory,
        update = { textView ->
            textView.textSize = fontScale * 16f
            textView.typeface = when (fontType) {
                "monospace" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
                "serif" -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                "dyslexic" -> try { Typeface.create("sans-serif", Typeface.NORMAL) } catch (e: Exception) { Typeface.DEFAULT }
                else -> Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
            val cleanHtml = try {
                // Jsoup wraps the fragment in a full document, and body().html() returns only the
                // body's inner markup. If parsing throws, the original HTML is used.
                val doc = Jsoup.parse(html)
                // Removing img and figure elements also drops their children, such as captions.
                doc.select("img, figure").remove()
                doc.body().html()
            } catch (e: Exception) { html }
            
            val spannedText = HtmlCompat.fromHtml(cleanHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
            textView.text = forceTextColorInLightTheme(context, spannedText, isDarkTheme)
        }
    )
}

/**
 * Anything other than a SpannableStringBuilder is returned as is. Otherwise it is copied, and in
 * the light theme each light color span is swapped for a black one with the same start, end and
 * flags.
 */
private fun forceTextColorInLightTheme(context: Context, spannedText: Spanned, isDarkTheme: Boolean): Spanned {
    if (spannedText !is SpannableStringBuilder) return spannedText
    val builder = SpannableStringBuilder(spannedText)
    if (!isDarkTheme) {
        // getSpans returns an array snapshot, so removing spans inside the loop does not disturb
        // the iteration.
        val colorSpans = builder.getSpans(0, builder.length, ForegroundColorSpan::class.java)
        colorSpans.forEach {
            if (isLightColor(it.foregroundColor)) {
                val start = builder.getSpanStart(it)
                val end = builder.getSpanEnd(it)
                val flags = builder.getSpanFlags(it)
                builder.removeSpan(it)
                builder.setSpan(ForegroundColorSpan(Color.BLACK), start, end, flags)
            }
        }
    }
    return builder
}

/**
 * Uses weighted luminance on a 0–1 scale with a strict cutoff of 0.7. White gives 1.0, which is
 * light. Yellow (255,255,0) gives 0.886, also light. Gray 128 gives 0.502, which is kept.
 */
private fun isLightColor(color: Int): Boolean = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.7

/**
 * Follows the baseContext chain and returns the first Activity found. It returns null once it
 * reaches a context that is not a ContextWrapper.
 */
fun Context.findActivity(): Activity? {
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) return currentContext
        currentContext = currentContext.baseContext
    }
    return null
}
