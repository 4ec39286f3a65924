/*
 * Drives the profile-edit screen under Robolectric against the shared stub server. One test picks
 * a gallery photo through the bottom sheet and lets the activity crop and upload it. It then types
 * an over-long nickname, confirms, and checks the saved account in the store along with the served
 * avatar file. The other test confirms with no nickname at all. Each step waits on the previous
 * asynchronous work with settle or settleUntil before it touches the next view, so the steps must
 * run in order.
 */
package com.lorbezo.ai.ui.mine

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.stub.StubServer
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ActMineInformationTest {

    /**
     * The store backs the stub server the activity talks to, so the tests seed and read accounts
     * there, holding its lock while they do.
     */
    private val store = StubServer.shared().store

    @Test
    fun galleryPhotoIsCroppedUploadedAndSavedWithTheNickname() {
        TestSession.signIn("13900000401")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both the newer media permission and the older storage one are granted, so whichever one
        // the activity checks is already held and no prompt appears.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = File(app.cacheDir, "gallery_photo.jpg")
        // A 400 by 300 solid red JPEG is not square, so the 256 by 256 upload checked at the end
        // can only come from the activity cropping and scaling it.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        val page = Robolectric.buildActivity(ActMineInformation::class.java,
            Intent(app, ActMineInformation::class.java).putExtra("nickname", "用户0401")).setup().get()
        page.findViewById<View>(R.id.tv_add).performClick()
        // the picker ignores taps within 600 ms of the clock's start
        settle(1000)
        // The picker is looked up by the tag it is shown under; the cast fails the test if no
        // sheet was shown.
        val sheet = page.supportFragmentManager.findFragmentByTag("bottom_sheet") as DialogFragment
        sheet.dialog!!.findViewById<View>(R.id.btn_gallery).performClick()
        settleUntil(2000) { shadowOf(page).peekNextStartedActivityForResult() != null }
        // the system gallery hands back the picked file
        val pick = shadowOf(page).nextStartedActivityForResult
        // The returned data URI is the bare file path, with no scheme.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(photo.path)))
        // The sheet being removed or detached marks the end of handling the picked image, so the
        // nickname is typed only afterwards.
        settleUntil(5000) { sheet.isRemoving || !sheet.isAdded }

        // at most 12 characters
        val nick = page.findViewById<EditText>(R.id.et_input_nickname)
        // Thirteen characters go in; the field keeps the first twelve and the counter reads 12 of
        // 12.
        nick.setText("一二三四五六七八九十壹贰叁")
        assertEquals("一二三四五六七八九十壹贰", nick.text.toString())
        assertEquals("12/12", page.findViewById<TextView>(R.id.tv_limit).text.toString())
        page.snapshot("mine-information")

        page.findViewById<View>(R.id.btn_confirm).performClick()
        // Finishing signals that the save request returned; up to ten seconds are allowed for the
        // upload plus the save.
        settleUntil(10_000) { page.isFinishing }
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast())
        val account = synchronized(store) { store.accountFor("13900000401") }
        assertEquals("一二三四五六七八九十壹贰", account.nickname)
        // the avatar is the uploaded file: the photo cut to a 256 px square
        assertTrue(account.avatar.startsWith(store.baseUrl + "files/uploads/"))
        // The avatar is fetched over HTTP from the stub server and decoded, so the size check runs
        // on the stored file itself.
        val bytes = URL(account.avatar).readBytes()
        val uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(256, uploaded.width)
        assertEquals(256, uploaded.height)
    }

    @Test
    fun emptyNicknameIsRefused() {
        TestSession.signIn("13900000402")
        // Built without the nickname extra, so the field starts empty.
        val page = Robolectric.buildActivity(ActMineInformation::class.java).setup().get()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        // The refusal is checked with no settle, so it happens on the click itself and the page
        // stays open.
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast())
        assertEquals(false, page.isFinishing)
    }
}
