/*
 * Tests the interest-preferences screen, a Compose UI inside an activity, from both of its entry
 * points. The login entry walks through gender and age, then categories. It saves them to the
 * server, notifies registered listeners once and moves to MainActivity, or it skips without
 * saving. The profile entry starts from the saved categories, has no skip and just finishes on
 * save. Each test opens the screen through open, which waits for the view model's first load
 * before any node is clicked.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.mine.InterestPreferencesViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.settle
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.util.PreferencesEventManager
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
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
class InterestPreferencesActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val store = StubServer.shared().store

    private fun open(phone: String, entry: String): InterestPreferencesActivity {
        TestSession.signIn(phone)
        val intent = Intent(ApplicationProvider.getApplicationContext(), InterestPreferencesActivity::class.java)
            .putExtra(InterestPreferencesActivity.EXTRA_ENTRY_TYPE, entry)
        val screen = Robolectric.buildActivity(InterestPreferencesActivity::class.java, intent).setup().get()
        // ViewModelProvider on the activity returns the instance the activity itself holds, so its
        // state is what the screen is showing.
        val model = ViewModelProvider(screen)[InterestPreferencesViewModel::class.java]
        settleUntil { model.myPreferencesState.value !is UiState.Loading }
        // A further 200 ms lets Compose redraw with the loaded preferences before the caller looks
        // for nodes.
        settle(200)
        return screen
    }

    @Test
    fun firstSignInSavesGenderAgeAndCategories() {
        var changes = 0
        val listener = object : PreferencesEventManager.PreferencesChangeListener {
            override fun onPreferencesChanged() { changes++ }
        }
        // Registered before the screen opens and removed in finally, so a failing assertion does
        // not leave the listener attached for later tests.
        PreferencesEventManager.registerListener(listener)
        try {
            val screen = open("13800030801", "login")
            compose.onNodeWithText("女士").performClick()
            compose.onNodeWithText("25-30岁").performClick()
            screen.snapshot("preferences-gender-age")
            compose.onNodeWithText("下一步").performClick()
            compose.onNodeWithText("知识科普").performClick()
            compose.onNodeWithText("美食探店").performClick()
            settle(500)
            screen.snapshot("preferences-categories")
            compose.onNodeWithText("立即体验").performClick()
            // Saving is asynchronous; the started activity is only peeked, not consumed, so it can
            // still be asserted further down.
            settleUntil { shadowOf(screen).peekNextStartedActivity() != null }
            val account = synchronized(store) { store.accountFor("13800030801") }
            // The choices come back from the store as codes: 女士 as "2", 25-30岁 as "3", and the two
            // categories as "2,3".
            assertEquals("2", account.preferenceGender)
            assertEquals("3", account.preferenceAge)
            assertEquals("2,3", account.preferenceCategories)
            // One save gives exactly one change notification.
            assertEquals(1, changes)
            assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        } finally {
            PreferencesEventManager.unregisterListener(listener)
        }
    }

    @Test
    fun nextNeedsGenderAndAgeAndSkipSavesNothing() {
        val screen = open("13800030901", "login")
        compose.onNodeWithText("下一步").performClick()
        // With nothing picked, the toast asks for both; after only a gender is picked, it asks for
        // age alone.
        assertEquals("请选择年龄和性别", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("男士").performClick()
        compose.onNodeWithText("下一步").performClick()
        assertEquals("请选择年龄", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("跳过").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Skipping leaves the account's gender null on the server.
        assertNull(synchronized(store) { store.accountFor("13800030901").preferenceGender })
    }

    @Test
    fun profileEntryEditsTheSavedCategoriesAndCloses() {
        // Seeded before opening, so the profile entry starts with this category ticked.
        synchronized(store) { store.accountFor("13800031401").preferenceCategories = "4" }
        val screen = open("13800031401", "profile")
        compose.onNodeWithText("您感兴趣的内容是").assertExists()
        compose.onNodeWithText("跳过").assertDoesNotExist()
        compose.onNodeWithText("职场财经").performClick()
        compose.onNodeWithText("立即体验").performClick()
        settleUntil { screen.isFinishing }
        // The seeded "4" is kept, and the newly clicked category adds "6", joined by a comma.
        assertEquals("4,6", synchronized(store) { store.accountFor("13800031401").preferenceCategories })
        assertTrue(screen.isFinishing)
        // The profile entry returns to its caller by finishing, not by starting MainActivity.
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
