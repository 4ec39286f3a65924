/*
 * Hosts HomeFragment in a plain AppCompatActivity with a signed-in session and waits for its
 * banner pager to fill from the server. It then presses Enter in the search field and checks that
 * the fragment starts SearchActivity carrying the typed keyword.
 */
package com.lorbezo.ai.ui.home

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.ui.search.SearchActivity
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The old home page has no caller; hosted on its own it still loads and searches. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeFragmentTest {

    @Test
    fun hostedOldHomeShowsBannersAndSearches() {
        TestSession.signIn("13800110062")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val home = HomeFragment()
        // commitNow attaches the fragment synchronously, so its binding can be used on the next
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        // Polls until the pager has an adapter with items; a missing adapter counts as 0.
        settleUntil { (home.binding.bannerPager.adapter?.itemCount ?: 0) > 0 }
        assertTrue(home.binding.bannerPager.adapter!!.itemCount > 0)
        host.snapshot("old-home")

        home.binding.etSearch.setText("口播")
        // A single key-down of Enter is enough for the fragment to start the search.
        home.binding.etSearch.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val search = shadowOf(host).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // The keyword travels in the "search_keyword" extra.
        assertEquals("口播", search.getStringExtra("search_keyword"))
    }
}
