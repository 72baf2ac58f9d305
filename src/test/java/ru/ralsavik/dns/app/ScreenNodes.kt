package ru.ralsavik.dns.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Чтение и нажатие узлов Compose на экране activity без compose-test:
 * узлы берутся из семантического дерева корневых Compose-view окна activity и показанных диалогов.
 */
object ScreenNodes {

    /** Даёт главному потоку отработать [millis] мс (анимации, корутины, загрузка). */
    fun settle(millis: Long = 2000) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 100).toInt()) {
            looper.idleFor(Duration.ofMillis(100))
        }
    }

    /** Окна сверху вниз: показанные диалоги (последний — верхний), затем окно activity. */
    private fun windows(activity: Activity): List<View> = dialogWindows() + activity.window.decorView

    /** Окна показанных диалогов (последний — верхний первым). */
    private fun dialogWindows(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }.reversed()

    private fun composeRoots(windows: List<View>): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows.forEach(::walk)
        return roots
    }

    /**
     * Раскладывает Compose-view окон activity и диалогов. Robolectric не рисует кадры, а Compose
     * раскладывает изменённое дерево (и составляет содержимое Scaffold и других SubcomposeLayout)
     * при отрисовке; без этого новых узлов нет, а размеры и положения остаются прежними.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun layout(activity: Activity) = composeRoots(windows(activity)).forEach { it.measureAndLayoutForTest() }

    /** Семантические узлы [windows] после раскладки. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodesOf(windows: List<View>): List<SemanticsNode> {
        val result = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            result += node
            node.children.forEach(::collect)
        }
        composeRoots(windows).forEach {
            it.measureAndLayoutForTest()
            collect(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return result
    }

    /** Семантические узлы всех окон (раскладываются перед чтением, см. [layout]). */
    fun nodes(activity: Activity): List<SemanticsNode> = nodesOf(windows(activity))

    /** Узлы, которые видны в окне (закрытая шторка меню лежит за левым краем). */
    fun visibleNodes(activity: Activity): List<SemanticsNode> {
        val root = activity.window.decorView
        return nodes(activity).filter { node ->
            val b = node.boundsInWindow
            b.right > 0f && b.bottom > 0f && b.left < root.width && b.top < root.height
        }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Тексты и описания иконок на экране, в порядке дерева. */
    fun texts(activity: Activity): List<String> =
        visibleNodes(activity).flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Тексты показанных диалогов (они живут в своих окнах, не в окне activity). */
    fun dialogTexts(): List<String> = nodesOf(dialogWindows()).flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Тексты выбранных узлов (пункт меню, вкладка) и их детей. */
    fun selectedTexts(activity: Activity): List<String> =
        nodes(activity).filter { it.config.getOrNull(SemanticsProperties.Selected) == true }
            .flatMap { node -> listOf(node) + node.children }
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Ждёт ([TestHost.waitUntil]) [condition], раскладывая окна; если не дождался — с текстами экрана в сообщении. */
    fun waitUntil(activity: Activity, what: String, condition: () -> Boolean) {
        try {
            TestHost.waitUntil(what) { layout(activity); condition() }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; на экране: ${texts(activity)}", e)
        }
    }

    /** Ждёт (Room, DataStore и сеть работают в фоновых потоках), пока на экране не появится [text]. */
    fun waitFor(activity: Activity, text: String) = waitUntil(activity, "«$text»") { text in texts(activity) }

    /**
     * Нажимает ближайший к узлу с текстом [text] кликабельный узел: сначала среди видимых
     * (верхнее окно первым), затем среди скрытых (пункты закрытой шторки меню).
     */
    fun click(activity: Activity, text: String) {
        val node = visibleNodes(activity).firstOrNull { text in it.texts() }
            ?: nodes(activity).firstOrNull { text in it.texts() }
            ?: error("нет узла «$text» на экране: ${texts(activity)}")
        var current: SemanticsNode? = node
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) {
            current = current.parent
        }
        val action = current?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: error("«$text» не нажимается")
        action()
        settle(500)
    }

    /** Вводит [text] в поле ввода, у которого подпись, подсказка или текущий текст — [label]. */
    fun setText(activity: Activity, label: String, text: String) {
        fun SemanticsNode.has(label: String): Boolean = label in texts() || children.any { it.has(label) }
        val field = visibleNodes(activity).firstOrNull {
            it.config.getOrNull(SemanticsActions.SetText) != null && it.has(label)
        } ?: error("нет поля «$label» на экране: ${texts(activity)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }
}
