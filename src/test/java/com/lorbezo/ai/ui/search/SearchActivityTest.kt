/*
 * Robolectric tests that open SearchActivity with a keyword extra for a user signed in through
 * TestSession, then read the results from its adapter. The open helper builds the activity and
 * settles until a readiness check passes. The tests cover four things: the order of the results,
 * the detail screen a row opens, a second page of results added on load more, and the empty view
 * when nothing matches.
 */
package com.lorbezo.ai.ui.search

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settleUntil
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.material.MaterialInfoAct
import com.lorbezo.ai.viewWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Script search, paged, with the empty view. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SearchActivityTest {

    /**
     * The default readiness check is a non-empty adapter. A search with no match must pass its own
     * check, because its adapter stays empty and the default would never be met.
     */
    private fun open(keyword: String, ready: (SearchActivity) -> Boolean = { it.adapterDiff.itemCount > 0 }): SearchActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), SearchActivity::class.java).putExtra("search_keyword", keyword)
        // setup() takes the activity through create, start and resume. It is returned only once
        // settleUntil has seen the readiness check hold.
        return Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get().also { act -> settleUntil { ready(act) } }
    }

    @Test
    fun searchShowsMatchesAndOpensOne() {
        TestSession.signIn("13900001301")
        val act = open("创业")
        act.snapshot("search")
        assertEquals(View.VISIBLE, act.binding.searchResultRv.visibility)
        assertEquals(4, act.adapterDiff.itemCount)
        // title matches come first
        assertEquals("辞职创业第一年", act.adapterDiff.currentList[0].title)
        val list = act.binding.searchResultRv
        // findContainingItemView climbs from the matched text view to its row, so the click
        // reaches the row's own handler.
        list.findContainingItemView(list.viewWithText("辞职创业第一年：我踩过的三个坑"))!!.performClick()
        val detail = shadowOf(act).nextStartedActivity
        assertEquals(MaterialInfoAct::class.java.name, detail.component!!.className)
        // The -1 default makes a missing dataId extra fail against any real id.
        assertEquals(act.adapterDiff.currentList[0].id, detail.getIntExtra("dataId", -1))
    }

    @Test
    fun resultsLoadPageByPageAndNoMatchShowsTheEmptyView() {
        TestSession.signIn("13900001302")
        val act = open("的")
        // 20 scripts contain the word: a first page, then the rest on load more
        assertEquals(15, act.adapterDiff.itemCount)
        // autoLoadMore sets off the refresh layout's load-more path. The next line waits until the
        // adapter grows past the first page of 15.
        act.binding.swipeRefresh.autoLoadMore()
        settleUntil { act.adapterDiff.itemCount > 15 }
        assertEquals(20, act.adapterDiff.itemCount)

        // The empty view is the signal that the search has finished here, since no rows ever
        // arrive.
        val none = open("火星") { it.binding.emptyView.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, none.binding.emptyView.visibility)
        assertEquals(View.GONE, none.binding.searchResultRv.visibility)
        none.snapshot("search-empty")
    }
}
