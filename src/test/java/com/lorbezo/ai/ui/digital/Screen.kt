package com.lorbezo.ai.ui.digital

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import org.robolectric.Robolectric

/**
 * Taps and typing on Compose screens through their semantics, in every window (dialogs and sheets
 * included), while the app's coroutines run on its own main dispatcher as on a phone.
 */
object Screen {
    /** The activity on screen; windows of activities from earlier tests are left out. */
    var activity: Activity? = null

    /** Starts [cls] as the screen tapped on. */
    fun <T : Activity> open(cls: Class<T>): T {
        return Robolectric.buildActivity(cls).setup().get().also { activity = it; settle(1500) }
    }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        @Suppress("UNCHECKED_CAST")
        return (views as List<View>).toList()
    }

    private fun View.onScreen() =
        activity == null || generateSequence(context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }

    private fun SemanticsNode.tree(): Sequence<SemanticsNode> = sequence {
        yield(this@tree)
        children.forEach { yieldAll(it.tree()) }
    }

    /** All nodes, topmost window last. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> = windows().flatMap { window ->
        // as a frame would: lazy lists compose their items while measured
        window.descendants().filter { it is RootForTest && it.onScreen() }.filterIsInstance<RootForTest>()
            .onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.tree() }
    }

    private fun SemanticsNode.ownTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.hasNoLabel(): Boolean = tree().all {
        it.ownTexts().isEmpty() && it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    fun find(text: String, substring: Boolean = false): SemanticsNode? =
        nodes().lastOrNull { node -> node.ownTexts().any { if (substring) text in it else it == text } }

    /** Whether [text] shows, given a moment to appear (windows and sheets open on a later frame). */
    fun has(text: String, substring: Boolean = false): Boolean {
        settleUntil(3000) { find(text, substring) != null }
        return find(text, substring) != null
    }

    private fun click(node: SemanticsNode) {
        var n = node
        while (SemanticsActions.OnClick !in n.config) n = n.parent ?: error("nothing to tap at ${node.ownTexts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    fun tap(text: String) {
        has(text)
        click(find(text) ?: error("\"$text\" is not on screen: ${texts()}"))
    }

    fun texts(): List<String> = nodes().flatMap { it.ownTexts() }

    /** Buttons showing only an icon, in screen order. */
    fun iconButtons(): List<SemanticsNode> = nodes().filter { SemanticsActions.OnClick in it.config && it.hasNoLabel() }

    fun tapIcon(node: SemanticsNode) = click(node)

    fun type(text: String) {
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!
            .invoke(AnnotatedString(text))
        settle(300)
    }
}
