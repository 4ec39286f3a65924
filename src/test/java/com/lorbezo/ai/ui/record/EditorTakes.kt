package com.lorbezo.ai.ui.record

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.WindowManagerGlobal
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.bean.SubtitleInfo
import com.lorbezo.ai.descendants
import com.lorbezo.ai.settle
import com.lorbezo.stub.StubServer
import java.io.File
import org.libpag.PAGComposition
import org.libpag.PAGFile
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A take as the recording screen hands it to the editor: src/test/resources/editor/take.mp4 (4 s,
 * 180x320, with sound) under record_dir, a video log on the backend, and its utterances.
 */
object EditorTakes {
    const val TITLE = "个税专项附加扣除"
    const val SUB_TITLE = "一分钟讲清怎么填"
    val LINES = listOf("今天讲个税" to (0L to 1200L), "一定要注意这三件事情" to (1300L to 2600L), "最后记得提交" to (2700L to 3900L))

    class Take(val uid: Int, val logId: Int, val file: File, val intent: Intent)

    /** Signs in, stores the take and its log, and builds the Intent RecordActivity starts the editor with. */
    fun take(phone: String, scriptId: Int = 1): Take {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val uid = TestSession.signIn(phone)
        val store = StubServer.shared().store
        val log = synchronized(store) { store.newVideoLog(uid, scriptId, 1) }
        val file = File(app.filesDir, "record_dir/DO_${uid}_$scriptId.mp4")
        file.parentFile!!.mkdirs()
        EditorTakes::class.java.getResourceAsStream("/editor/take.mp4")!!.use { i -> file.outputStream().use { i.copyTo(it) } }
        // the host's media retriever and player read no real media: they are told what the file holds
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "180")
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "320")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val bean = ScriptBean(scriptId, 101, title = TITLE, subTitle = SUB_TITLE, isAgent = false, inAgent = false,
            createTime = 0L, logId = log.logId, scriptStatus = 0, scriptType = "1")
        val list = LINES.map { (text, t) -> SubtitleInfo(text = text, start_time = t.first, end_time = t.second, pag_name = null) }
        val intent = Intent(app, RecordFinishActivity::class.java)
            .putExtra("output", file.absolutePath)
            .putExtra("title", "$TITLE   $SUB_TITLE")
            .putExtra("scriptId", scriptId)
            .putExtra("logId", log.logId)
            .putExtra("extra_script_bean", bean)
            .putExtra("extra_process_new_recording", true)
            .putExtra("list", Gson().toJson(list))
        return Take(uid, log.logId, file, intent)
    }

    fun open(intent: Intent): RecordFinishActivity =
        Robolectric.buildActivity(RecordFinishActivity::class.java, intent).setup().get().also { settle(1500) }

    /** The texts of the editable text layers of each file in the composition, in layer order. */
    fun PAGComposition.texts(): List<String> = (0 until numChildren()).flatMap { i ->
        val file = getLayerAt(i) as? PAGFile ?: return@flatMap emptyList()
        (0 until file.numTexts()).mapNotNull { file.getTextData(it)?.text }
    }

    fun RecordFinishActivity.overlayTexts(): List<String> = binding.pagView.composition?.texts().orEmpty()

    // Compose panels and dialogs that animate without end never let the compose rule idle, so
    // these act on the semantics trees of all windows directly, the topmost window first.
    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes(): List<SemanticsNode> {
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.map { windows.getRootView(it) }.reversed()
            .flatMap { it.descendants().filterIsInstance<RootForTest>().toList() }
            .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    }

    private fun SemanticsNode.labels(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** All labels shown in the windows, the topmost window first. */
    fun shown(): List<String> = nodes().flatMap { it.labels() }

    /** The node showing [label] as text, content description or field text. */
    fun node(label: String): SemanticsNode = nodes().let { all ->
        all.firstOrNull { label in it.labels() } ?: error("no '$label' in ${all.flatMap { it.labels() }}")
    }

    private fun SemanticsNode.clickable(): SemanticsNode {
        var n: SemanticsNode? = this
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n!!
    }

    /** Taps the nearest clickable node around [label]. */
    fun tap(label: String) {
        node(label).clickable().config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** How many clickable nodes the windows hold. */
    fun clickables(): Int = nodes().count { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** Taps the [n]th clickable node of the topmost windows (for parts shown only as pictures). */
    fun tapNth(n: Int) {
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[n]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Long-presses the row showing [label]. */
    fun longPress(label: String) {
        var n: SemanticsNode? = node(label)
        while (n != null && n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle(300)
    }

    /** Taps the other clickable part (its tick box) of the row showing [label]. */
    fun tick(label: String) {
        node(label).clickable().children.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Flips the topmost switch. */
    fun flipSwitch() {
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Replaces the text of the field showing [label]. */
    fun type(label: String, text: String) {
        nodes().first { label in it.labels() && it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(300)
    }
}
