package ru.ralsavik.dns.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Чтение и нажатие узлов Compose на экране activity без compose-test:
 * узлы берутся из семантического дерева корневых Compose-view окна.
 */
object ScreenNodes {

    /** Даёт главному потоку отработать [millis] мс (анимации, корутины, загрузка). */
    fun settle(millis: Long = 2000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 100).toInt()) {
            looper.idleFor(Duration.ofMillis(100))
        }
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        val result = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            result += node
            node.children.forEach(::collect)
        }
        roots.forEach { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
        return result
    }

    /** Узлы, которые видны в окне (закрытая шторка меню лежит за левым краем). */
    fun visibleNodes(activity: Activity): List<SemanticsNode> {
        val root = activity.window.decorView
        return nodes(activity).filter { node ->
            val b = node.boundsInWindow
            b.right > 0f && b.bottom > 0f && b.left < root.width && b.top < root.height
        }
    }

    /** Тексты и описания иконок на экране, в порядке дерева. */
    fun texts(activity: Activity): List<String> = visibleNodes(activity).flatMap { node ->
        val config = node.config
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }

    /** Нажимает ближайший к узлу с текстом [text] кликабельный узел. */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        } ?: error("нет узла «$text» на экране: ${texts(activity)}")
        var current: SemanticsNode? = node
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) {
            current = current.parent
        }
        val action = current?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: error("«$text» не нажимается")
        action()
        settle(500)
    }
}
