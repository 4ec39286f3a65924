/*
 * Drives MaterialActivity against the test server. The primary categories become tabs, and each
 * tab's list is a MaterialListFragment held in the child fragment manager of the MaterialFragment
 * in R.id.fragment_container. Paging runs through the list's SmartRefreshLayout. open builds the
 * activity, optionally naming a category to preselect, and waits for the categories and the first
 * page. page finds the list of whichever tab is selected at the time of the call.
 */
package com.lorbezo.ai.ui.material

import android.content.Intent
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.search.SearchActivity
import com.lorbezo.ai.viewWithText
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The material library (categories as tabs, sub-categories, paged lists). */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MaterialActivityTest {

    private fun open(initialCategory: String? = null): MaterialActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MaterialActivity::class.java)
        // The extra is set only when a category name is given; without it the first tab is
        // selected.
        initialCategory?.let { intent.putExtra(MaterialActivity.EXTRA_INITIAL_PRIMARY_CATEGORY_NAME, it) }
        return Robolectric.buildActivity(MaterialActivity::class.java, intent).setup().get().also { settle(3000) }
    }

    /** The list page of the selected tab. */
    private fun page(activity: MaterialActivity): MaterialListFragment {
        val material = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MaterialFragment
        val position = activity.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
        // Finds the selected tab's list by the tag "f" followed by its position, e.g. "f0" for the
        // first tab; the cast throws if no fragment has that tag.
        return material.childFragmentManager.findFragmentByTag("f$position") as MaterialListFragment
    }

    /**
     * The !! throws if the list has no adapter yet.
     */
    private fun MaterialListFragment.count() = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

    @Test
    fun libraryPagesTwentyAtATimeAndSearchBoxOpensSearch() {
        TestSession.signIn("13900001201")
        val activity = open()
        activity.snapshot("material")
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // The five tab titles, in the order the server lists the categories.
        assertEquals(listOf("推荐", "热点与政策", "行业干货", "营销引流", "个人IP"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, tabs.selectedTabPosition)
        val list = page(activity)
        // 24 scripts in all: the first page holds 20, loading more adds the other 4
        assertEquals(20, list.count())
        val refresh = list.requireView().findViewById<SmartRefreshLayout>(R.id.swipeRefresh)
        // Triggers load-more as scrolling to the end would; page 2 holds the remaining 4 scripts,
        // so 20 + 4 = 24.
        refresh.autoLoadMore()
        settle(3000)
        assertEquals(24, list.count())
        // pull to refresh starts again from page 1
        refresh.autoRefresh()
        settle(3000)
        // Refreshing replaces the list instead of appending to it, so it drops back from 24 to 20.
        assertEquals(20, list.count())

        val search = activity.findViewById<android.widget.EditText>(R.id.searchEditText)
        search.setText("创业")
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, next.component!!.className)
        assertEquals("创业", next.getStringExtra("search_keyword"))
        // the soft keyboard's action key searches too
        search.setText("政策")
        // The NEXT action also starts a search, so the editor listener does not require the SEARCH
        // action.
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        assertEquals("政策", shadowOf(activity).nextStartedActivity.getStringExtra("search_keyword"))
    }

    @Test
    fun initialCategoryIsPreselectedAndSubCategoriesFilterIt() {
        TestSession.signIn("13900001202")
        // The tab is chosen by matching this category name.
        val activity = open("热点与政策")
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals("热点与政策", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        val subs = activity.findViewById<RecyclerView>(R.id.subCategoryRecyclerView)
        assertEquals(View.VISIBLE, subs.visibility)
        // Sub-categories show only for a category that has them; this one has 3.
        assertEquals(3, subs.adapter!!.itemCount)
        // 5 scripts in the whole category before any sub-category is chosen.
        assertEquals(5, page(activity).count())

        // Picking a sub-category reloads the list, and 5 scripts narrow to 2.
        subs.viewWithText("政策解读").performClick()
        settle(3000)
        activity.snapshot("material-hotspot")
        assertEquals(2, page(activity).count())
        // viewWithText throws if the script is absent, so this line is itself the check.
        page(activity).requireView().viewWithText("以旧换新补贴：家电换新怎么领")
    }
}
