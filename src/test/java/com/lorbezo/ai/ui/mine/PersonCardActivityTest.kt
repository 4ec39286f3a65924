/*
 * Tests the personal card editor, reached from the video settings screen. The user fills the name,
 * position, visibility switch and up to four honour rows. Leaving by the back button saves the
 * card both to the server account and to a local MMKV JSON copy, which a reopened editor reads
 * back. A card without a name instead raises a dialog that can discard the edit. Turning the
 * switch off locks every field.
 */
package com.lorbezo.ai.ui.mine

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.view.CustomerHonorLayout
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PersonCardActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val store = StubServer.shared().store

    /** Video settings -> 个人名片, as the user goes there. */
    private fun openCard(): PersonCardActivity {
        // The editor is opened from the Compose row on the video settings screen, so it gets the
        // intent that screen builds.
        val settings = Robolectric.buildActivity(VideoSettingActivity::class.java).setup().get()
        compose.onNodeWithText("个人名片").performClick()
        val intent = shadowOf(settings).nextStartedActivity
        return Robolectric.buildActivity(PersonCardActivity::class.java, intent).setup().get()
    }

    /**
     * Every CustomerHonorLayout, the name and position rows included, keeps its text field under
     * the id et_position, so one helper types into any of them.
     */
    private fun CustomerHonorLayout.type(text: String) = findViewById<EditText>(R.id.et_position).setText(text)

    @Test
    fun cardWithHonoursIsSavedLocallyAndOnTheServer() {
        TestSession.signIn("13900000411")
        val card = openCard()
        card.findViewById<CustomerHonorLayout>(R.id.name_hl).type("张三")
        card.findViewById<CustomerHonorLayout>(R.id.positin_hl).type("店长")
        card.findViewById<CheckBox>(R.id.switch_card).isChecked = true
        val add = card.findViewById<View>(R.id.add_honor_tv)
        // Four clicks reach the cap.
        repeat(4) { add.performClick() }
        settle(300)
        // four honours at most: the add button goes away
        assertEquals(View.GONE, add.visibility)
        val honors = card.findViewById<android.widget.LinearLayout>(R.id.honor_ll)
        // Honour rows start at child 1 of honor_ll, after one leading child, hence i + 1; the
        // middle row is left blank.
        listOf("十佳店长", "", "服务之星").forEachIndexed { i, text -> (honors.getChildAt(i + 1) as CustomerHonorLayout).type(text) }
        card.snapshot("person-card")

        card.findViewById<View>(R.id.iv_back).performClick()
        // Back triggers the save request; two seconds let it reach the store.
        settle(2000)
        // Copied while holding the store lock, so the assertions work on a fixed copy of the saved
        // card.
        val saved = synchronized(store) { HashMap(store.accountFor("13900000411").personalCard) }
        // the stand-in keeps the JSON values as sent
        assertEquals("\"张三\"", saved["name"].toString())
        assertEquals("\"店长\"", saved["position"].toString())
        assertEquals("1", saved["videoShowSwitch"].toString())
        // empty honour rows are dropped
        assertEquals("[\"十佳店长\",\"服务之星\"]", saved["honors"].toString())
        // The local copy is Gson JSON under the person_card_info key.
        val local = Gson().fromJson(MMKVUtils.getString("person_card_info", ""), PersonalCard::class.java)
        assertEquals(listOf("十佳店长", "服务之星"), local.honors)
        assertTrue(card.isFinishing)

        // reopening restores the card from the local copy
        val again = Robolectric.buildActivity(PersonCardActivity::class.java, card.intent).setup().get()
        // The name comes back from the local copy into the reopened editor.
        assertEquals("张三", again.findViewById<CustomerHonorLayout>(R.id.name_hl).getContentText())
        // Three children: the leading one plus the two non-empty honours.
        assertEquals(3, again.findViewById<android.widget.LinearLayout>(R.id.honor_ll).childCount)
    }

    @Test
    fun missingNameAsksToGoOnAndSavesNothing() {
        TestSession.signIn("13900000412")
        val card = openCard()
        // Only the position is filled; the name stays empty.
        card.findViewById<CustomerHonorLayout>(R.id.positin_hl).type("店长")
        card.findViewById<View>(R.id.iv_back).performClick()
        settle(500)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog is up and the editor stays open, so back did not save and leave.
        assertTrue(dialog.isShowing)
        assertFalse(card.isFinishing)
        // "放弃" leaves without saving
        dialog.findViewById<View>(R.id.tv_dialog_cancel).performClick()
        settle(500)
        assertTrue(card.isFinishing)
        // The server account's card received nothing.
        assertTrue(synchronized(store) { store.accountFor("13900000412").personalCard.isEmpty() })
        // The local key was never written, so the read returns the default it is given.
        assertEquals("", MMKVUtils.getString("person_card_info", ""))
    }

    @Test
    fun switchingTheCardOffDisablesItsFields() {
        TestSession.signIn("13900000413")
        val card = openCard()
        val switch = card.findViewById<CheckBox>(R.id.switch_card)
        switch.isChecked = true
        card.findViewById<View>(R.id.add_honor_tv).performClick()
        // The switch is turned off after a row was added, so the check covers rows created while
        // the card was on.
        switch.isChecked = false
        val honor = (card.findViewById<android.widget.LinearLayout>(R.id.honor_ll).getChildAt(1) as CustomerHonorLayout)
        // The added honour row's field is disabled, as are the name field and the add button.
        assertFalse(honor.findViewById<EditText>(R.id.et_position).isEnabled)
        assertFalse(card.findViewById<CustomerHonorLayout>(R.id.name_hl).findViewById<EditText>(R.id.et_position).isEnabled)
        assertFalse(card.findViewById<View>(R.id.add_honor_tv).isEnabled)
    }
}
