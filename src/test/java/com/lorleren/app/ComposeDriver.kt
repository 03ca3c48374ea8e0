package com.lorleren.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives a Compose activity under Robolectric without Compose's test library: reads the semantics
 * tree of the activity's Compose root, clicks and types through semantics actions.
 */
class ComposeDriver(val activity: Activity) {

    /**
     * Depth-first: returns the first Compose root found. Any later root in the same window is
     * never driven.
     */
    private fun findRoot(view: View): RootForTest? {
        if (view is RootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    fun nodes(): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each Text as its own node, which is why clicks climb to a
        // clickable parent.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return all
    }

    /**
     * Joins text, field content and content description. A field labelled "Email" holding "a@b"
     * reads "Email a@b".
     */
    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text } + " " +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() + " " +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")).trim()

    fun allText(): String = nodes().joinToString("\n") { textOf(it) }.trim()

    /**
     * A substring match: "Sign In" also matches "Back to Sign In", which is why callers pass an
     * index.
     */
    fun has(text: String): Boolean = nodes().any { textOf(it).contains(text) }

    /** Waits (idling the looper and real time) until [text] shows; fails with the screen's text. */
    fun waitFor(text: String, timeoutMs: Long = 5000): ComposeDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (has(text)) return this
            // A real sleep gives work running off the main thread time to finish between looper
            // idles.
            Thread.sleep(20)
        }
        throw AssertionError("'$text' not shown. Screen:\n${allText()}")
    }

    /** The node showing [text] that can be clicked: the node itself or its nearest clickable parent. */
    private fun clickTarget(text: String, index: Int): Pair<SemanticsNode, SemanticsNode> {
        // An index past the matches throws IndexOutOfBoundsException rather than an
        // AssertionError.
        val node = nodes().filter { textOf(it).contains(text) }[index]
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        return node to (target ?: throw AssertionError("'$text' is not clickable"))
    }

    /** Whether a user could press [text]: neither the node nor its clickable parent is disabled. */
    fun isEnabled(text: String, index: Int = 0): Boolean =
        clickTarget(text, index).toList().none { SemanticsProperties.Disabled in it.config }

    /** Clicks [text] through its clickable node; fails when it is disabled, as a user could not press it. */
    fun click(text: String, index: Int = 0): ComposeDriver {
        // Waiting first lets a screen that is still loading show the text before the enabled
        // check.
        waitFor(text)
        if (!isEnabled(text, index)) throw AssertionError("'$text' is disabled")
        // A null click action makes this call do nothing, with no error.
        clickTarget(text, index).second.config[SemanticsActions.OnClick].action?.invoke()
        idle()
        return this
    }

    /** Types [value] into the text field whose label or content shows [label]. */
    fun type(label: String, value: String, index: Int = 0): ComposeDriver {
        waitFor(label)
        // A field appears once for each matching node inside it, so the index counts matches, not
        // fields.
        val node = nodes().filter { textOf(it).contains(label) }
            .mapNotNull { n ->
                var t: SemanticsNode? = n
                while (t != null && t.config.getOrNull(SemanticsActions.SetText) == null) t = t.parent
                t
            }[index]
        // SetText replaces the whole content, so typing again into a field overwrites the earlier
        // value.
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
        return this
    }

    fun idle(times: Int = 5) {
        // With the default of 5, each call moves the looper clock 250 ms.
        repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }
}
