package com.lorbezo.ai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorbezo.stub.StubServer
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Lets the app's timers, animations and backend answers run for about [ms] of app time. */
fun settle(ms: Long = 2000) {
    repeat((ms / 100).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
        // a backend answer being written arrives before app time goes on
        val server = StubServer.shared()
        for (wait in 1..50) if (server.inFlight.get() > 0) Thread.sleep(10) else break
    }
}

/** Settles in small steps until [done] holds (a backend answer arrived), for at most about [ms] of app time. */
fun settleUntil(ms: Long = 20_000, done: () -> Boolean) {
    repeat((ms / 100).toInt()) {
        if (done()) return
        settle(100)
    }
}

fun View.descendants(): Sequence<View> = sequence {
    yield(this@descendants)
    if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}

/** The shown view whose text is [text]. */
fun View.viewWithText(text: String): TextView =
    descendants().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

/** The texts Compose shows in this view tree, read from its semantics. */
fun View.composeTexts(): List<String> =
    descendants().filterIsInstance<RootForTest>().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.texts() }.toList()

/** The [index]th Compose element of the activity that shows [text] and has [action] (a tap, text entry). */
fun Activity.composeNode(text: String, action: SemanticsPropertyKey<*> = SemanticsActions.OnClick, index: Int = 0): SemanticsNode =
    window.decorView.descendants().filterIsInstance<RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        .filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && action in n.config }
        .elementAt(index)

/** Taps the [index]th Compose element showing [text] (its click action, as a finger on it runs it). */
fun Activity.tap(text: String, index: Int = 0) {
    composeNode(text, SemanticsActions.OnClick, index).config[SemanticsActions.OnClick].action!!.invoke()
    settle(200)
}

/** Types [value] into the Compose text field labelled [label]. */
fun Activity.type(label: String, value: String) {
    composeNode(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle(200)
}

/** Draws the view into target/screens/<name>.png and returns the file; null while it has no size yet. */
fun View.savePng(name: String): File? {
    if (width <= 0 || height <= 0) return null
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    val file = File("target/screens/$name.png").absoluteFile
    file.parentFile!!.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Saves the activity's screen as target/screens/test-<name>.png (needs @GraphicsMode(NATIVE)). */
fun Activity.snapshot(name: String) {
    window.decorView.rootView.savePng("test-$name")
}

/** Saves a shown dialog as target/screens/test-<name>.png (needs @GraphicsMode(NATIVE)). */
fun android.app.Dialog.snapshot(name: String) {
    window?.decorView?.savePng("test-$name")
}
