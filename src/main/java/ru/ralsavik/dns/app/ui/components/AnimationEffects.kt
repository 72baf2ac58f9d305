/*
 * Three composables wrap AnimatedVisibility with preset enter and exit transitions that slide,
 * expand or fade content in. Each keeps a remembered MutableTransitionState seeded from
 * initiallyVisible and retargets it to visible on every recomposition, so callers only toggle
 * visible. Content lambdas run inside AnimatedVisibilityScope.
 */
package ru.ralsavik.dns.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Анимированные эффекты переходов и интерфейсных элементов
 */

/**
 * Анимация появления контента (slide in)
 */
@Composable
fun SlideInAnimation(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    initiallyVisible: Boolean = false,
    delayMillis: Int = 0,
    durationMillis: Int = 300,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // The state is created once, so initiallyVisible is read only on first composition. With
    // initiallyVisible false and visible true, the enter animation plays as soon as the element
    // appears.
    val transitionState = remember {
        MutableTransitionState(initiallyVisible)
    }.apply { targetState = visible }
    
    // initialOffsetY equal to the full height starts the content one whole height below its place.
    // The exit has no delay, so hiding begins at once whatever delayMillis is.
    AnimatedVisibility(
        visibleState = transitionState,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(durationMillis = durationMillis, delayMillis = delayMillis),
            initialOffsetY = { fullHeight -> fullHeight }
        ) + fadeIn(
            animationSpec = tween(durationMillis = durationMillis, delayMillis = delayMillis),
            initialAlpha = 0f
        ),
        exit = slideOutVertically(
            animationSpec = tween(durationMillis = durationMillis, delayMillis = 0),
            targetOffsetY = { fullHeight -> fullHeight }
        ) + fadeOut(
            animationSpec = tween(durationMillis = durationMillis, delayMillis = 0),
            targetAlpha = 0f
        ),
        content = content
    )
}

/**
 * Анимация расширения контента (expand)
 */
@Composable
fun ExpandAnimation(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    initiallyVisible: Boolean = false,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Same remembered state pattern as SlideInAnimation: changing visible later retargets the same
    // state instead of recreating it.
    val transitionState = remember {
        MutableTransitionState(initiallyVisible)
    }.apply { targetState = visible }
    
    // Entering uses a bouncy, low-stiffness spring, so its length depends on the spring rather
    // than a fixed time. Exit is a fixed 300 ms tween. Both grow from and shrink toward the top
    // edge.
    AnimatedVisibility(
        visibleState = transitionState,
        modifier = modifier,
        enter = expandVertically(
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
            expandFrom = Alignment.Top
        ) + fadeIn(),
        exit = shrinkVertically(
            animationSpec = tween(300),
            shrinkTowards = Alignment.Top
        ) + fadeOut(),
        content = content
    )
}

/**
 * Анимация "проявления" элементов (materialize/dematerialize)
 */
@Composable
fun MaterializeAnimation(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    initiallyVisible: Boolean = false,
    delayMillis: Int = 0,
    index: Int = 0,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // As in the other two functions, the state survives recomposition and only its target follows
    // visible.
    val transitionState = remember {
        MutableTransitionState(initiallyVisible)
    }.apply { targetState = visible }
    
    // Staggers items in a list by position, for example delayMillis 100 and index 3 give 100 + 3 *
    // 50 = 250 ms.
    val staggerDelay = delayMillis + (index * 50)
    
    // Only the enter is staggered. The exit is a plain 200 ms fade with no slide, so all items
    // vanish together.
    AnimatedVisibility(
        visibleState = transitionState,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 300, delayMillis = staggerDelay),
        ) + slideInVertically(
            animationSpec = tween(durationMillis = 300, delayMillis = staggerDelay),
            initialOffsetY = { 20 } // небольшое смещение вниз на 20 пикселей при появлении
        ),
        exit = fadeOut(
            animationSpec = tween(durationMillis = 200, delayMillis = 0),
        ),
        content = content
    )
}
