/*
 * Drives the Mine tab fragment against accounts seeded in the stub server's store. The tests check
 * how the profile header renders nickname, remaining points, VIP tier, expiry and usage, and how a
 * live super VIP ranks above an expired plain tier. They also check where each entry leads for
 * signed-in and signed-out users, including the web pages and the help video player. To see store
 * changes, a test pauses and resumes the host activity and then waits, relying on the fragment to
 * reload on resume.
 */
package com.lorbezo.ai.ui.mine

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.R
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.settle
import com.lorbezo.ai.snapshot
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.ui.player.FullscreenPlayerActivity
import com.lorbezo.stub.StubServer
import com.shuyu.gsyvideoplayer.GSYVideoManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Mine tab, hosted as MainActivity hosts it (a fragment added to the activity's content). */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MineFragmentTest {

    private val store = StubServer.shared().store
    /**
     * One day in milliseconds, 86,400,000, used to place expiry times before or after now.
     */
    private val day = 24 * 3600_000L

    private fun openMine(): ActivityController<AppCompatActivity> {
        // A plain AppCompatActivity hosts the fragment; commitNow adds it synchronously, so its
        // views exist before the two-second settle lets the profile request finish.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MineFragment(), "MineFragment").commitNow()
        settle(2000)
        return controller
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares the resource id the ImageView's drawable was created from, so the check names the
     * exact icon rather than comparing pixels.
     */
    private fun AppCompatActivity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Formats a time the way the expiry label shows it: year.month.day followed by 到期. Calendar
     * months start at 0, hence the +1, and no field is zero-padded, so the fifth day prints as 5.
     */
    private fun date(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
        .let { "${it.get(Calendar.YEAR)}.${it.get(Calendar.MONTH) + 1}.${it.get(Calendar.DAY_OF_MONTH)}到期" }

    @Test
    fun signedInUserSeesProfileVipPointsAndCreations() {
        // The account is fetched before sign-in so its fields are set before the fragment first
        // reads them.
        val account = store.accountFor("13900000391")
        // Thirty days ahead, so the VIP is live.
        val expiry = System.currentTimeMillis() + 30 * day
        synchronized(store) {
            account.nickname = "小明"
            account.vipType = "vip2"
            account.vipExpTime = expiry
            // Points shown are pointCount minus usedPoint: 50 - 8 gives the 42 asserted below.
            account.pointCount = 50
            account.usedPoint = 8
            // A total of 1200 with 5 used leaves 1195, which is more than the label prints as a
            // number.
            account.times = 1200
            account.usedTimes = 5
        }
        TestSession.signIn("13900000391")
        val mine = openMine().get()
        mine.snapshot("mine")

        assertEquals("小明", mine.text(R.id.tv_user_nickname))
        assertEquals("42", mine.text(R.id.tv_my_points))
        assertEquals("去续费", mine.text(R.id.tv_vip_open))
        assertEquals(date(expiry), mine.text(R.id.tv_expiration_time))
        assertEquals(R.mipmap.icon_mine_advanced_vip, mine.icon(R.id.iv_vip_icon))
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.iv_vip).visibility)
        // only the total is capped
        assertEquals("已使用 5 条，剩余 999+ 条", mine.text(R.id.tv_vip_intro))
    }

    @Test
    fun vipTierAndExpiryAreRanked() {
        val account = store.accountFor("13900000392")
        val now = System.currentTimeMillis()
        synchronized(store) {
            account.vipType = "vip1"
            // The plain tier ended one day ago, while the super tier runs ten more days.
            account.vipExpTime = now - day
            account.superVipType = "vip3"
            account.superVipExpTime = now + 10 * day
        }
        TestSession.signIn("13900000392")
        val controller = openMine()
        val mine = controller.get()
        // a live super VIP wins over the expired plain tier
        assertEquals(R.mipmap.icon_mine_super_vip, mine.icon(R.id.iv_vip_icon))
        assertEquals(date(now + 10 * day), mine.text(R.id.tv_expiration_time))

        // without it the expired tier shows its expiry, the plain icon and "renew"
        synchronized(store) { account.superVipExpTime = now - 2 * day }
        // Pausing and resuming the host makes the fragment fetch the account again; the settle
        // gives that request time to finish.
        controller.pause().resume()
        settle(2000)
        assertEquals(R.mipmap.icon_mine_vip, mine.icon(R.id.iv_vip_icon))
        // With both tiers expired, the label shows the plain tier's expiry of one day ago.
        assertEquals(date(now - day), mine.text(R.id.tv_expiration_time))
        assertEquals("去续费", mine.text(R.id.tv_vip_open))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.iv_vip).visibility)

        // a free user whose free uses are spent is offered to open VIP
        synchronized(store) {
            account.vipType = null
            account.superVipType = null
            // Used now equals total, so no free uses are left.
            account.usedTimes = account.times.toLong()
        }
        controller.pause().resume()
        settle(2000)
        // For a non-VIP, the button offers to open VIP rather than renew, and the expiry label is
        // hidden.
        assertEquals("去开通", mine.text(R.id.tv_vip_open))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tv_expiration_time).visibility)
        assertEquals("已使用 3 条，剩余 3 条", mine.text(R.id.tv_vip_intro))

        // paying again brings the hidden expiry date back
        synchronized(store) {
            account.vipType = "vip1"
            account.vipExpTime = now + 5 * day
        }
        controller.pause().resume()
        settle(2000)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.tv_expiration_time).visibility)
        assertEquals(date(now + 5 * day), mine.text(R.id.tv_expiration_time))
    }

    @Test
    fun signedOutEntriesAskForSignInExceptHelpAndSettings() {
        // No sign-in, so the fragment renders the signed-out header.
        val mine = openMine().get()
        assertEquals(mine.getString(R.string.mine_no_login), mine.text(R.id.tv_user_nickname))
        assertEquals("–", mine.text(R.id.tv_my_points))
        val app = shadowOf(mine)
        // Each of these four entries sends a signed-out user to the login screen instead of to its
        // own page.
        for (entry in listOf(R.id.rl_my_works, R.id.rl_video_setting, R.id.iv_profile_photo, R.id.rl_vip_exchange)) {
            mine.findViewById<View>(entry).performClick()
            assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)
        }
        mine.findViewById<View>(R.id.rl_help).performClick()
        assertEquals(FullscreenPlayerActivity::class.java.name, app.nextStartedActivity.component!!.className)
        mine.findViewById<View>(R.id.rl_setting).performClick()
        assertEquals(ActMineSetting::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun h5AndHelpEntriesOpenTheirPages() {
        val account = store.accountFor("13900000461")
        // The whitelist flag is set before sign-in so the course row is visible on first render.
        synchronized(store) { account.courseWhitelistUser = true }
        TestSession.signIn("13900000461")
        val mine = openMine().get()
        val shadow = shadowOf(mine)
        // Each call clicks one entry and consumes the one intent it started, so the entries are
        // checked one at a time.
        fun open(entry: Int): Intent {
            mine.findViewById<View>(entry).performClick()
            return shadow.nextStartedActivity
        }

        // the course entry is shown to whitelisted users only
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.rl_course).visibility)
        assertEquals("https://h5.app.example/app/course.html", open(R.id.rl_course).getStringExtra("url"))
        assertEquals("https://h5.app.example/app/exchange.html", open(R.id.rl_vip_exchange).getStringExtra("url"))
        val feedback = open(R.id.rl_feedback)
        assertEquals(WebActivity::class.java.name, feedback.component!!.className)
        // Unlike the fixed H5 addresses above, the feedback page is built from the stub server's
        // base URL.
        assertEquals(store.baseUrl + "h5/feedback.html", feedback.getStringExtra("url"))
        assertEquals("我的客服", feedback.getStringExtra("title"))
        // the bridge debug page lives under the backend URL setting
        assertEquals(store.baseUrl + "test-player-seek.html", open(R.id.rl_jsbridge_debug).getStringExtra("url"))

        val help = open(R.id.rl_help)
        // The help intent is launched for real so the player screen's title and video source can
        // be checked.
        val player = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, help).setup().get()
        settle(500)
        assertEquals("新手帮助", player.findViewById<TextView>(R.id.title).text.toString())
        // The playing media item's URI is read from the shared GSYVideoManager player, showing
        // that the player was handed the tutorial video.
        assertEquals(
            "https://res.app.example/app/tutorial.mp4",
            GSYVideoManager.instance().player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        )
        player.findViewById<View>(R.id.back).performClick()
        assertEquals(true, player.isFinishing)
    }
}
