/*
 * Tests the digital-human tab of the main screen through Screen. Signed in, the three cards must
 * start the maker activity and two web pages with fixed URLs and a title. Signed out, tapping the
 * maker card must start the login screen and never the maker. openTab opens MainActivity through
 * Screen and then selects the tab by clicking its bottom-navigation item.
 */
package com.lorbezo.ai.ui.digital.entrance

import android.view.View
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.ui.digital.Screen
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.digital.speach.DigitalHumanActivity
import com.lorbezo.ai.ui.home.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DigitalHumanEntranceFragmentTest {
    private fun openTab(): MainActivity {
        val main = Screen.open(MainActivity::class.java)
        // The bottom navigation is a plain View, so the tab is clicked as a view rather than
        // through Compose semantics.
        main.binding.navView.findViewById<View>(R.id.navigation_digital_human).performClick()
        settle(500)
        return main
    }

    @Test
    fun cardsOpenTheMakerAndTheTwoWebPages() {
        TestSession.signIn("13800070001")
        val main = openTab()
        main.snapshot("digital-human-tab")
        Screen.tap("口播数字人")
        // Each tap's intent is popped straight after it, so every card is matched to its own
        // launch.
        assertEquals(DigitalHumanActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        Screen.tap("AI短剧")
        val shortVideo = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, shortVideo.component?.className)
        assertEquals("http://promo.example/promote/digital-human/duanju.html", shortVideo.getStringExtra("url"))

        Screen.tap("AI个人宣传片")
        val promo = shadowOf(main).nextStartedActivity
        assertEquals("http://promo.example/promote/digital-human/xuanchuan.html", promo.getStringExtra("url"))
        assertEquals("AI个人宣传片", promo.getStringExtra("title"))
    }

    @Test
    fun signedOutUserIsSentToSignInOnly() {
        val main = openTab()
        Screen.tap("口播数字人")
        // The sequence pops started intents until none is left, so the check holds whatever order
        // or extra launches come first.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(LoginActivity::class.java.name in started)
        assertFalse(DigitalHumanActivity::class.java.name in started)
    }
}
