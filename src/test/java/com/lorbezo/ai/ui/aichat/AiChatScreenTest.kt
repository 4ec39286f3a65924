/*
 * Drives the AI chat inside the agent tab, and once inside AiChatActivity, with the Compose clock
 * under manual control and StubServer answering the chat. The server's replies name how many
 * questions the conversation has had, so the tests tell replies apart by those phrases. awaitReply
 * waits until a reply stops growing, and the questions the server received are read from its store
 * through the conversation id kept in the app's Room database. Attachments go through captured
 * picker and camera intents answered with receiveResult, and voice input reads PCM that ffmpeg
 * decodes from a test recording and feeds to ShadowAudioRecord.
 */
package com.lorbezo.ai.ui.aichat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.descendants
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.aichat.storage.AiChatDatabase
import com.lorbezo.ai.ui.aichat.storage.AiChatMessageEntity
import com.lorbezo.ai.ui.agent.openAgentTab
import com.lorbezo.ai.ui.agent.pump
import com.lorbezo.ai.ui.agent.pumpUntil
import com.lorbezo.ai.ui.dev.DevActivity
import com.lorbezo.stub.StubServer
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AiChatScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store
    /**
     * A getter, so the application context is looked up at each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    @After
    fun silenceMicrophone() {
        // Removes any recording fed to the microphone, so a later test starts with silence.
        ShadowAudioRecord.clearSource()
    }

    /** The texts of the shown Markdown replies. */
    private fun Activity.replies(): List<String> =
        window.decorView.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

    private fun awaitReply(activity: Activity, part: String): String {
        // Waits up to the default 60 seconds for any shown reply to contain part.
        compose.pumpUntil { activity.replies().any { part in it } }
        // The reply keeps growing while it streams.
        var reply: String
        // Takes the newest matching reply, pumps a second and reads it again; the loop ends only
        // when a full second passes without the text changing.
        do {
            reply = activity.replies().last { part in it }
            compose.pump(1000)
        } while (reply != activity.replies().last { part in it })
        return reply
    }

    private fun send(text: String) {
        // The placeholder text is tapped first to show the editable field.
        compose.onNodeWithText("发送消息或按住说话").performClick()
        compose.pump(300)
        // Finds the field by its set-text action; the test fails if more than one node has it.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.pump(300)
        compose.onNodeWithContentDescription("发送").performClick()
        compose.pump(300)
    }

    private fun conversationOf(userId: Any): String = runBlocking {
        // The session is looked up by the user id as a string and the bot id; both !! fail the
        // test if no session or no conversation exists yet.
        AiChatDatabase.getDatabase(app).aiChatDao().getSession(userId.toString(), "YOUR_COZE_BOT_ID")!!.cozeConversationId!!
    }

    private fun picture(name: String, width: Int, height: Int): File {
        // A solid-colour picture of the given size, saved as JPEG at quality 90, so only its size
        // matters to the checks.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.rgb(90, 86, 255))
        return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /** Answers the picker or camera the screen opened last. */
    private fun answerPicker(activity: Activity, data: Intent?): Intent {
        // Consumes the last started-for-result intent and delivers RESULT_OK with data to the
        // screen.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        compose.pump(2000)
        return request.intent
    }

    @Test
    fun repliesStreamAndHistoryStaysWithTheAccount() {
        val userId = TestSession.signIn("13800000351")
        val controller = openAgentTab(compose)
        val activity = controller.get()
        // A suggestion is asked as it stands; the suggestions go once the user has asked.
        compose.onNodeWithText("帮我写一段短视频文案").performClick()
        compose.pump(300)
        awaitReply(activity, "这是本次对话的第一个问题")
        compose.onNodeWithText("给我一个 Markdown 示例").assertDoesNotExist()

        send("餐饮门店开业怎么引流")
        val reply = awaitReply(activity, "第 2 个问题")
        // Markdown is rendered, and the reply names the best-matching library script.
        assertTrue(reply, "关键词：" in reply && "**" !in reply && "开业第一天" in reply)
        // The server keeps each conversation's questions in order.
        assertEquals(listOf("帮我写一段短视频文案", "餐饮门店开业怎么引流"), store.chatQuestions(conversationOf(userId)))
        activity.snapshot("chat-reply")

        compose.onNodeWithContentDescription("复制").performClick()
        compose.pump(300)
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
        // The copied text is read from the first item of the clipboard.
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, "第 2 个问题" in copied)

        // Another account on this device has its own history; the first one's comes back.
        TestSession.signIn("13800000352")
        // After a resume, the tab loads the history of the account now signed in.
        controller.pause().resume()
        compose.pump(2000)
        assertTrue(activity.replies().none { "第 2 个问题" in it })
        TestSession.signIn("13800000351")
        controller.pause().resume()
        // Signing back in brings back the first account's history, loaded from local storage.
        compose.pumpUntil { activity.replies().any { "第 2 个问题" in it } }
    }

    @Test
    fun failedReplyCanBeRegenerated() {
        TestSession.signIn("13800000353")
        val activity = openAgentTab(compose).get()
        // The session ends on the server while the tab is open.
        synchronized(store) { store.revokeTokens(store.accountFor("13800000353")) }
        send("今天拍什么")
        compose.pumpUntil { compose.onAllNodesWithText("重新生成").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(activity.replies().toString(), activity.replies().any { "账号未登录" in it })

        // Regenerating after signing in again sends the same question; as the failed one never
        // reached the server, it is the conversation's first question.
        TestSession.signIn("13800000353")
        compose.onNodeWithText("重新生成").performClick()
        compose.pump(300)
        awaitReply(activity, "这是本次对话的第一个问题")
        compose.onNodeWithText("重新生成").assertDoesNotExist()
    }

    @Test
    fun cozeDirectModeGoesThroughTheCozeRoutes() {
        val userId = TestSession.signIn("13800000354")
        val activity = openAgentTab(compose).get()
        // Tapping the mode label switches to the Coze service, and the label then reads "Coze 服务".
        compose.onNodeWithText("自有服务").performClick()
        compose.pump(300)
        compose.onNodeWithText("Coze 服务").assertExists()
        send("门店团购套餐怎么设计")
        val reply = awaitReply(activity, "这是本次对话的第一个问题")
        assertTrue(reply, "团购套餐" in reply)
        val conversation = conversationOf(userId)
        // The server records which route a conversation came through, here "coze".
        assertEquals("coze", store.chatOrigin(conversation))
        assertEquals(listOf("门店团购套餐怎么设计"), store.chatQuestions(conversation))
    }

    @Test
    fun olderMessagesLoadOnScrollUnderTimeSeparators() {
        val userId = TestSession.signIn("13800000355")
        openAgentTab(compose)
        val dao = AiChatDatabase.getDatabase(app).aiChatDao()
        // The session exists once the tab has opened.
        val session = runBlocking { dao.getSession(userId.toString(), "YOUR_COZE_BOT_ID")!! }
        // Yesterday at 10:00 local time; seconds are left as they are, and only the minutes are
        // shown.
        val yesterday = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1)
            set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 0)
        }.timeInMillis
        runBlocking {
            // Thirty messages alternate between USER (odd i) and ASSISTANT, one minute apart:
            // message 1 is at 10:01, message 30 at 10:30.
            dao.insertMessages((1..30).map { i ->
                AiChatMessageEntity(
                    messageId = "old_$i", sessionId = session.sessionId, role = if (i % 2 == 1) "USER" else "ASSISTANT",
                    contentType = "text", textValue = "历史消息 $i", createdAt = yesterday + i * 60_000L, updatedAt = yesterday,
                )
            })
        }
        compose.pump(2000)
        // The newest 20 (19 of yesterday's and today's greeting) come first.
        val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("历史消息", substring = true)), useUnmergedTree = true)
        // The first page holds 20 messages, today's greeting and messages 12–30, so message 1 is
        // not loaded yet.
        list.performScrollToIndex(0)
        compose.pumpUntil { compose.onAllNodesWithText("昨天 10:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("历史消息 1").assertDoesNotExist()

        // A swipe down at the top of the list loads the older page.
        list.performScrollToIndex(2)
        compose.pump(300)
        list.performTouchInput { swipeDown() }
        compose.pump(2000)
        list.performScrollToIndex(0)
        // 10:01 is message 1's time, shown once the older page is loaded.
        compose.pumpUntil { compose.onAllNodesWithText("昨天 10:01").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("历史消息 1").assertExists()
    }

    @Test
    fun galleryImagesAreCompressedAndUploadedBeforeSending() {
        val userId = TestSession.signIn("13800000361")
        val activity = openAgentTab(compose).get()
        // 1600×1200 scaled to a 720 short side gives 960×720; the 400×300 picture is removed
        // before sending.
        val photo = picture("photo.jpg", 1600, 1200)
        val other = picture("other.jpg", 400, 300)
        compose.onNodeWithContentDescription("附件").performClick()
        compose.pump(300)
        compose.onNodeWithText("相册").performClick()
        compose.pump(300)
        val picked = Intent().apply {
            // Two pictures in one picker result, both given as file URIs in clipData.
            clipData = ClipData.newRawUri("", Uri.fromFile(photo)).apply { addItem(ClipData.Item(Uri.fromFile(other))) }
        }
        assertEquals(Intent.ACTION_GET_CONTENT, answerPicker(activity, picked).action)
        assertEquals(2, compose.onAllNodesWithContentDescription("待发送图片").fetchSemanticsNodes().size)
        activity.snapshot("chat-pending-images")
        // Deletes the second pending picture, so only the 1600×1200 one is sent.
        compose.onAllNodesWithContentDescription("删除")[1].performClick()
        compose.pump(300)
        assertEquals(1, compose.onAllNodesWithContentDescription("待发送图片").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("发送").performClick()
        compose.pump(300)
        // The picture went up shrunk to a 720 short side, and the question names it.
        val reply = awaitReply(activity, "这是本次对话的第一个问题")
        // The reply names the size of the picture it received.
        assertTrue(reply, "960×720" in reply && "400×300" !in reply)
        // The sent picture's bubble takes the picture's own landscape shape.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Scrolls back to the top to find the sent picture's bubble and waits for it to be wider
        // than it is tall.
        compose.pumpUntil(5_000) { compose.onNodeWithContentDescription("用户选择的图片", useUnmergedTree = true).fetchSemanticsNode().size.let { it.width > it.height } }
        // Uploaded objects are stored under keys that start with agent/chat/ and the user id.
        val keys = synchronized(store) { store.objects.keys.filter { it.startsWith("agent/chat/${userId}_") } }
        val sizes = keys.map { key ->
            val bytes = store.objectBytes(key)
            // inJustDecodeBounds reads only the width and height, without decoding the pixels.
            BitmapFactory.Options().apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }
                .let { it.outWidth to it.outHeight }
        }
        assertTrue(sizes.toString(), 960 to 720 in sizes)
    }

    @Test
    fun cameraPhotosAndFilesHaveTheirOwnUploads() {
        TestSession.signIn("13800000362")
        // The camera permission is granted up front, so no permission request is shown.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = openAgentTab(compose).get()

        // A file: its card tells how its upload went.
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("门店开业 三句话 留住路过的人") }
        compose.onNodeWithContentDescription("附件").performClick()
        compose.pump(300)
        compose.onNodeWithText("文件").performClick()
        compose.pump(300)
        answerPicker(activity, Intent().setData(Uri.fromFile(notes)))
        compose.pumpUntil { compose.onAllNodesWithText("上传状态：已上传").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("notes.txt").assertExists()
        compose.onNodeWithContentDescription("发送").performClick()
        compose.pump(300)
        // The reply names the file and its character count.
        assertTrue(awaitReply(activity, "第一个问题").let { "notes.txt（" in it && "13 字" in it })

        // The camera writes into the app's files through its FileProvider.
        compose.onNodeWithContentDescription("附件").performClick()
        compose.pump(300)
        compose.onNodeWithText("拍照").performClick()
        compose.pump(300)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The capture intent carries an EXTRA_OUTPUT URI under the app's FileProvider authority.
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.lorbezo.ai.fileprovider", output.authority)
        // The test plays the camera's part by writing the photo into filesDir under the URI's last
        // path segment.
        picture("shot.jpg", 640, 480).copyTo(File(app.filesDir, output.lastPathSegment!!))
        // RESULT_OK with no data: the photo is read from the output URI.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        compose.pump(2000)
        compose.onNodeWithContentDescription("发送").performClick()
        compose.pump(300)
        // 640×480 is already under the 720 short side, so the size stays as it is; this is the
        // second question in the conversation.
        assertTrue(awaitReply(activity, "第 2 个问题").contains("640×480"))

        // A picture that cannot be read fails its upload and says so on its thumbnail.
        compose.onNodeWithContentDescription("附件").performClick()
        compose.pump(300)
        compose.onNodeWithText("相册").performClick()
        compose.pump(300)
        // gone.jpg is never written, so reading it fails and the thumbnail shows an upload
        // failure.
        answerPicker(activity, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        compose.pumpUntil { compose.onAllNodesWithText("上传失败").fetchSemanticsNodes().isNotEmpty() }
    }

    /** 16 kHz mono PCM of a test recording, decoded with ffmpeg. */
    private fun speech(name: String): ByteArray {
        val file = File(javaClass.getResource(name)!!.toURI())
        // ffmpeg decodes to raw 16-bit little-endian PCM, 16 kHz mono, on its standard output.
        val process = ProcessBuilder("ffmpeg", "-loglevel", "error", "-i", file.path, "-f", "s16le", "-ar", "16000", "-ac", "1", "-")
            .start()
        // The output is read to its end before waitFor, so ffmpeg is never left blocked on a full
        // pipe.
        return process.inputStream.readBytes().also { process.waitFor() }
    }

    /** Feeds the microphone [pcm] once, then silence. */
    private fun speakIntoMicrophone(pcm: ByteArray) {
        // The offset is kept across reads, so the recording is played once from start to end.
        var offset = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read zero-fills the buffer, copies what is left of the PCM and always
                // reports a full read: with 48,000 bytes of speech and 3,200-byte reads, the first
                // 15 reads carry speech and later ones silence.
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                val n = minOf(sizeInBytes, pcm.size - offset).coerceAtLeast(0)
                System.arraycopy(pcm, offset, audioData, offsetInBytes, n)
                offset += n
                return sizeInBytes
            }
        })
    }

    @Test
    fun holdToTalkSendsWhatWasRecognised() {
        val userId = TestSession.signIn("13800000371")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        speakIntoMicrophone(speech("yes_please.ogg"))
        val activity = openAgentTab(compose).get()
        val input = compose.onNodeWithText("发送消息或按住说话")
        input.performTouchInput { down(center) }
        // 400 ms of Compose time turns the press into a recording, shown by the release-to-send
        // hint.
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithText("松手发送，上移取消").assertExists()
        activity.snapshot("chat-recording")
        // A wall-clock wait, not Compose time, while the recording takes in the speech.
        Thread.sleep(2500)
        input.performTouchInput { up() }

        // The recognised words fill the composer and are sent as the user's question.
        awaitReply(activity, "这是本次对话的第一个问题")
        // The server got exactly one question, the recognised text, and it is shown in the chat.
        val question = store.chatQuestions(conversationOf(userId)).single()
        assertTrue(question.isNotBlank())
        compose.onNodeWithText(question).assertExists()
    }

    @Test
    fun voiceInputWithoutWordsSendsNothing() {
        val userId = TestSession.signIn("13800000372")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openAgentTab(compose)
        // The host's microphone gives silence: nothing is recognised.
        val input = compose.onNodeWithText("发送消息或按住说话")
        input.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(400)
        // Only silence is recorded, so nothing is recognised and a toast says so.
        Thread.sleep(600)
        input.performTouchInput { up() }
        compose.pumpUntil { ShadowToast.getTextOfLatestToast() == "未识别到语音内容" }

        // Sliding up cancels: what was said is dropped and nothing is sent.
        speakIntoMicrophone(speech("yes_please.ogg"))
        input.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(400)
        Thread.sleep(2500)
        // Moving the finger 300 px up switches to the cancel state.
        input.performTouchInput { moveBy(Offset(0f, -300f)) }
        compose.pump(300)
        compose.onNodeWithText("松手取消").assertExists()
        input.performTouchInput { up() }
        // Waits long enough for any recognition of the cancelled recording to finish.
        Thread.sleep(3000)
        compose.pump(2000)
        compose.onNodeWithText("发送消息或按住说话").assertExists()
        val session = runBlocking { AiChatDatabase.getDatabase(app).aiChatDao().getSession(userId.toString(), "YOUR_COZE_BOT_ID")!! }
        // A null conversation id shows that no message was ever sent.
        assertEquals(null, session.cozeConversationId)
    }

    @Test
    fun devMenuOpensTheStandaloneChat() {
        val dev = Robolectric.buildActivity(DevActivity::class.java).setup().get()
        // DevActivity shows its menu in Compose; tapping the chat entry starts AiChatActivity.
        compose.onNodeWithText("AI 对话页", substring = true).performClick()
        compose.pump(300)
        val intent = shadowOf(dev).nextStartedActivity
        assertEquals(AiChatActivity::class.java.name, intent.component?.className)

        // The standalone chat is built from the captured intent and answers the first question the
        // same way the tab does.
        val chat = Robolectric.buildActivity(AiChatActivity::class.java, intent).setup().get()
        compose.pump(2000)
        send("你好")
        awaitReply(chat, "这是本次对话的第一个问题")
        chat.snapshot("chat-activity")
    }
}
