/*
 * Shows the signed-in user's profile card, points balance, membership status and creation quota,
 * and sends taps on each entry to its screen. Each time the page becomes visible, updateUI either
 * fills in placeholders for a signed-out user or asks SettingViewModel for user and VIP data.
 * observeData collects those two states and passes successes to setUserInfo and setVipInfo, which
 * write straight into the bound views. The loaded User is kept in the lateinit user field so the
 * profile click handlers can forward its nickname and avatar. System configuration is requested
 * once in initialize, and the feedback entry later reads whatever state that request has reached.
 */
package com.lorbezo.ai.ui.mine

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseFragment
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.bean.VipInfo
import com.lorbezo.ai.databinding.FragmentMineBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.home.WebActivity
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.ui.player.FullscreenPlayerActivity
import com.lorbezo.ai.ui.shootingplan.ShootingPlanActivity
import com.lorbezo.ai.ui.vip.member.VipMemberActivity
import com.lorbezo.ai.ui.vip.mymember.MyMemberActivity
import com.lorbezo.ai.ui.vip.mypoints.MyPointsActivity
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.MMKVUtils
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

class MineFragment : BaseFragment<FragmentMineBinding>(FragmentMineBinding::inflate) {

    /**
     * Assigned only when the user-info request succeeds, so every reader checks
     * ::user.isInitialized first; reading it before that response would throw.
     */
    lateinit var user: User

    private val settingViewModel: SettingViewModel by viewModels()

    /**
     * Order matters: the bar styling, then MMKV setup before anything reads stored values, then
     * the one-off system-config request whose result the feedback entry reads later.
     */
    override fun initialize() {
        // Ensure immersion bar is set
        setImmersionBar()
        MMKVUtils.initialize(requireContext())

        // 获取系统配置
        settingViewModel.getSysConfigInfo()
    }

    /**
     * Refreshes on every resume, so points and membership changes made on other screens appear
     * when the user comes back here.
     */
    override fun onResume() {
        super.onResume()
        // 每次界面可见时都更新UI显示
        updateUI()
    }

    /**
     * Ties the transparent status bar to the statusBarView placeholder so content starts below it,
     * with dark status text and navigation icons; onHiddenChanged calls this again so the styling
     * is reapplied each time the page is shown.
     */
    private fun setImmersionBar() {
        ImmersionBar.with(this, false).apply {
            statusBarView(binding.statusBarView) // 设置状态栏占位View
            transparentBar()
            statusBarDarkFont(true) // 深色状态栏文字
            navigationBarDarkIcon(true) // 深色导航栏图标
            init()
        }
    }


    /**
     * When fragments are switched with show and hide, onResume does not fire, so this callback
     * covers becoming visible again; the hasViewBinding check keeps it from touching views when
     * that flag is false.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && hasViewBinding) {
            setImmersionBar()
            // 更新UI显示
            updateUI()
        }
    }

    /**
     * Login is judged by a stored user_id other than the -1 default. The signed-in path fires two
     * requests whose results arrive later through the collectors in observeData. The signed-out
     * path resets the points, expiry, icon, badge, nickname and avatar directly, because no
     * response will come to overwrite them.
     */
    private fun updateUI() {
        if (MMKVUtils.getInt("user_id", -1) != -1) {
            // Shows dashes in the quota line until setVipInfo replaces them with real counts.
            updateVipIntro()
            settingViewModel.getUserInfo()
            settingViewModel.getVipInfo()
        } else {
            // 用户未登录时显示默认信息
            updateVipIntro()
            binding.tvMyPoints.text = "–"
            binding.tvExpirationTime.visibility = View.GONE
            binding.ivVipIcon.setImageResource(R.mipmap.icon_mine_vip)
            binding.ivVip.visibility = View.GONE
            binding.tvUserNickname.text = getString(R.string.mine_no_login)
            // 恢复默认头像
            binding.ivProfilePhoto.setImageResource(R.mipmap.ic_header)
        }
    }

    override fun setListeners() {
        // Like most entries below, this sends a user that AccountUtil.isLogin reports as signed
        // out to LoginActivity and returns before opening the target screen.
        binding.ivProfilePhoto.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
                // Nickname and avatar extras are added only once user has been loaded; a tap
                // before the user response arrives opens the screen without them.
                val intent = Intent(requireContext(), ActMineInformation::class.java)
            // 用户信息已加载时才传递昵称和头像
            if (::user.isInitialized) {
                intent.putExtra("nickname", user.nickname)
                intent.putExtra("avatar", user.avatar)
            }
                startActivity(intent)
        }
        // 跳转到个人信息页，头像或者姓名都可以点击
        binding.llPersonal.setOnClickListener {
            // This handler judges login by whether the stored login token is empty, not by
            // AccountUtil.isLogin as the other entries do.
            if (MMKVUtils.getString("user_login_token", "").isEmpty()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireContext(), LoginActivity::class.java)
                startActivity(loginIntent)
            } else {
                val intent = Intent(requireContext(), ActMineInformation::class.java)
                if (::user.isInitialized) {
                    intent.putExtra("nickname", user.nickname)
                    intent.putExtra("avatar", user.avatar)
                }
                startActivity(intent)
            }
        }

        // 跳转到我的点数页
        binding.llMyPoints.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            val intent = Intent(requireContext(), MyPointsActivity::class.java)
            startActivity(intent)
        }

        // 跳转到我的会员页
        binding.llVipBannerTop.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
                val intent = Intent(requireContext(), MyMemberActivity::class.java)
                startActivity(intent)
        }
        // VIP去续费
        binding.tvVipOpen.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), VipMemberActivity::class.java))
        }

        // 跳转到兴趣偏好编辑页
        binding.rlInterest.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            val intent = Intent(requireContext(), InterestPreferencesActivity::class.java)
            intent.putExtra("entry_type", "profile")
            startActivity(intent)
        }

        // 跳转到视频设置页面
        binding.rlVideoSetting.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            val intent = Intent(requireContext(), VideoSettingActivity::class.java)
            startActivity(intent)
        }
        
        // 跳转到拍摄计划页面
        binding.rlShootingPlan.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            val intent = Intent(requireContext(), ShootingPlanActivity::class.java)
            startActivity(intent)
        }
        
        // 跳转到我的作品页面
        binding.rlMyWorks.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            val intent = Intent(requireContext(), MyWorksActivity::class.java)
            startActivity(intent)
        }
        
        // 跳转到我的课程页面
        binding.rlCourse.setOnClickListener {
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            // This entry is hidden or shown in observeData according to the user's course
            // whitelist flag, so a tap here only happens for users whose response showed it.
            val intent = Intent(requireContext(), WebActivity::class.java)
            intent.putExtra("url", "https://h5.app.example/app/course.html")
            intent.putExtra("title", "我的课程")
            startActivity(intent)
        }
        

        
        // 显示新手帮助视频
        binding.rlHelp.setOnClickListener {
            // Opens without a login check, passing the video address and title to the player as
            // extras.
            val intent = Intent(requireContext(), FullscreenPlayerActivity::class.java)
            intent.putExtra("extra_video_url", "https://res.app.example/app/tutorial.mp4")
            intent.putExtra("extra_video_title", "新手帮助")
            startActivity(intent)
        }


        // 跳转到VIP兑换码页面
        binding.rlVipExchange.setOnClickListener {
            
            if (!AccountUtil.isLogin()) {
                // 未登录，跳转到登录页面
                val loginIntent = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(loginIntent)
                return@setOnClickListener
            }
            
            val intent = Intent(requireContext(), WebActivity::class.java)
            intent.putExtra("url", "https://h5.app.example/app/exchange.html")
            intent.putExtra("title", "VIP兑换码")
            startActivity(intent)
        }
        
        // 反馈按钮点击事件
        binding.rlFeedback.setOnClickListener {
            // Reads a snapshot of the config state instead of waiting for it; if the request from
            // initialize has not finished, the user gets the loading toast and has to tap again.
            val sysConfigState = settingViewModel.sysConfigInfoState.value
            when (sysConfigState) {
                is UiState.Success -> {
                    val sysConfigData = sysConfigState.data.data
                    val feedbackUrl = sysConfigData.feedbackUrl
                    
                    // A null or empty feedback address gives a toast. Only http and https
                    // addresses open in the in-app WebActivity; any other scheme goes to the
                    // system through ACTION_VIEW.
                    if (!feedbackUrl.isNullOrEmpty()) {
                        // 检查是否为URL，决定使用WebView还是系统浏览器
                        if (feedbackUrl.startsWith("http://") || feedbackUrl.startsWith("https://")) {
                            // 使用WebActivity打开，标题为"我的客服"
                            val intent = Intent(requireContext(), WebActivity::class.java)
                            intent.putExtra("url", feedbackUrl)
                            intent.putExtra("title", "我的客服")
                            startActivity(intent)
                        } else {
                            // 尝试作为其他类型的链接处理
                            try {
                                // startActivity throws ActivityNotFoundException when no installed
                                // app handles the URI, and the catch turns that into a toast
                                // instead of a crash.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(feedbackUrl))
                            startActivity(intent)
                            } catch (e: Exception) {
                                toast("无法打开该链接")
                            }
                        }
                    } else {
                        toast("反馈链接暂不可用")
                    }
                }
                is UiState.Error -> {
                    toast("获取反馈信息失败")
                }
                is UiState.Loading -> {
                    toast("正在加载反馈信息...")
                }
            }
        }

        // JSBridge Debug 页面跳转
        binding.rlJsbridgeDebug.setOnClickListener {
            // 使用WebActivity打开调试页面
            val intent = Intent(requireContext(), WebActivity::class.java)
            // 调试页面放在后端地址下（api.base.url，与 NetworkClient 相同）
            intent.putExtra("url", System.getProperty("api.base.url", NetworkClient.BASE_URL_RELEASE) + "test-player-seek.html")
            // The page name is appended straight onto the base address, taken from the
            // api.base.url system property or else NetworkClient.BASE_URL_RELEASE, so that base
            // has to end with a path separator.
            startActivity(intent)
        }

        // 跳转到设置页
        binding.rlSetting.setOnClickListener {
            // Settings open without a login check, as do help, feedback and the debug page.
            val intent = Intent(requireContext(), ActMineSetting::class.java)
            startActivity(intent)
        }
    }

    /**
     * Two coroutines in lifecycleScope collect the user and VIP states independently, so either
     * response can arrive first. Both setUserInfo and setVipInfo change ivVip, and whichever runs
     * later decides its visibility. Errors show their message as a toast; other states are
     * ignored.
     */
    override fun observeData() {
        lifecycleScope.launch {
            settingViewModel.userInfoState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // Storing the user here is what turns on the nickname and avatar extras in
                        // the profile click handlers.
                        user = state.data.data
                        setUserInfo(user)
                        // Saves the personal card and the whole user as JSON in MMKV under
                        // person_card_info and user_info, replacing the earlier values on every
                        // successful response.
                        MMKVUtils.put("person_card_info", Gson().toJson(user.userPersonalCard))
                        MMKVUtils.put("user_info", Gson().toJson(user))

                        // 白名单用户才展示“我的课程”
                        binding.rlCourse.visibility = if (user.courseWhitelistUser == true) View.VISIBLE else View.GONE
                    }
                    is UiState.Error -> {
                        toast(state.message)
                    }
                    else->{}
                }
            }
        }

        lifecycleScope.launch {
            settingViewModel.vipInfoState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        setVipInfo(state.data.data)
                    }
                    is UiState.Error -> {
                        toast(state.message)
                    }
                    else->{}
                }
            }
        }
    }

    /**
     * 设置用户信息
     */
    @SuppressLint("SetTextI18n")
    fun setUserInfo(user: User) {
        binding.tvUserNickname.text = user.nickname
        
        // 加载头像
        Glide.with(binding.ivProfilePhoto)
            .load(user.avatar)
            .placeholder(R.mipmap.ic_header)
            .error(R.mipmap.ic_header)
            .into(binding.ivProfilePhoto)
        
        // 由接口控制VIP图标显示
        user.level?.let {
            // A null level leaves the badge as it was; level id 0 hides it and any other id shows
            // it.
            binding.ivVip.visibility = if (it.id == 0) View.GONE else View.VISIBLE
        }
    }


    /**
     * 设置VIP信息
     */
    fun setVipInfo(vipInfo: VipInfo?) {
        // With no VIP data, the quota, points and expiry go back to placeholders and none of the
        // membership logic below runs.
        if (vipInfo == null) {
            updateVipIntro()
            binding.tvMyPoints.text = "–"
            binding.tvExpirationTime.visibility = View.GONE
            return
        }

        // 更新我的点数，使用pointCount减去usedPoint，pointCount为空时显示0
        val myPoints = vipInfo.pointCount?.let { it - (vipInfo.usedPoint ?: 0) } ?: 0
        // Points are pointCount minus usedPoint, with a missing usedPoint treated as 0: pointCount
        // 100 and usedPoint 30 show 70, while a null pointCount shows 0 whatever usedPoint is.
        binding.tvMyPoints.text = myPoints.toString()

        val currentTimestamp = System.currentTimeMillis()
        // The super membership counts only if it exists, has one of the paid types and expires, in
        // milliseconds, after now. When it counts, its type and expiry replace the base ones: a
        // current vip3 super membership over a base vip1 shows vip3, but once it lapses the base
        // fields are used again.
        val hasValidSuperVip = vipInfo.superVip != null &&
            isPaidVipType(vipInfo.superVip?.vipType) &&
            (vipInfo.superVip?.expTime ?: 0L) > currentTimestamp

        val effectiveVipType = if (hasValidSuperVip) vipInfo.superVip?.vipType else vipInfo.vipType
        val effectiveExpTime = if (hasValidSuperVip) vipInfo.superVip?.expTime else vipInfo.expTime

        // 更新VIP信息
        when {
            isPaidVipType(effectiveVipType) -> {
                binding.tvVipIntro.visibility = View.VISIBLE
                binding.cardContentLl.visibility = View.VISIBLE
                binding.tvExpirationTime.visibility = View.VISIBLE
                // Marked expired only when no valid super membership exists and either the
                // server's isExpired equals 1 or the expiry falls in 1 until now. An expiry of 0
                // or null never counts as expired by time; with now at 10000, an expiry of 5000
                // counts as expired, and one of 20000 does not.
                val isExpiredFlag = !hasValidSuperVip && (vipInfo.isExpired == 1 || (!hasValidSuperVip && (effectiveExpTime ?: 0L) in 1 until currentTimestamp))
                if (isExpiredFlag) {
                    binding.tvVipOpen.text = "去续费"
                    // An expired paid membership still shows its date, divided from milliseconds
                    // to seconds for formatting, but with the generic icon and the badge hidden.
                    binding.tvExpirationTime.text = formatExpirationTime((effectiveExpTime ?: 0L) / 1000) + "到期"
                    binding.ivVipIcon.setImageResource(R.mipmap.icon_mine_vip)
                    binding.ivVip.visibility = View.GONE
                } else {
                    // A current paid membership with a positive expiry shows its tier icon and
                    // badge; one with no expiry gets the open prompt and an empty date instead.
                    if ((effectiveExpTime ?: 0L) > 0) {
                        binding.tvVipOpen.text = "去续费"
                        binding.tvExpirationTime.text = formatExpirationTime((effectiveExpTime ?: 0L) / 1000) + "到期"
                        binding.ivVipIcon.setImageResource(getVipIconRes(effectiveVipType))
                        binding.ivVip.visibility = View.VISIBLE
                    } else {
                        binding.tvVipOpen.text = "去开通"
                        binding.tvExpirationTime.text = ""
                        binding.ivVipIcon.setImageResource(R.mipmap.icon_mine_vip)
                        binding.ivVip.visibility = View.GONE
                    }
                }
            }
            else -> {
                // Non-paid types always get the generic icon and no badge; the inner when then
                // sets the expiry text from the free-user fields.
                binding.ivVipIcon.setImageResource(R.mipmap.icon_mine_vip)
                binding.ivVip.visibility = View.GONE
                binding.cardContentLl.visibility = View.VISIBLE

                // 处理freeUserIsExpired和freeExpireTime逻辑
                when {
                    // A positive freeExpireTime shows its date whether freeUserIsExpired is 1 or
                    // 0; a flag of 1 with no expiry gives the open prompt; any other combination
                    // leaves the renew text and expiry view as they were.
                    vipInfo.freeUserIsExpired == 1 && (vipInfo.freeExpireTime ?: 0) > 0 -> {
                        // 免费用户已过期且有expireTime，显示到期时间
                        binding.tvVipIntro.visibility = View.VISIBLE
                        binding.tvVipOpen.text = "去续费"
                        binding.tvExpirationTime.text = formatExpirationTime((vipInfo.freeExpireTime ?: 0) / 1000) + "到期"
                        binding.tvExpirationTime.visibility = View.VISIBLE
                    }
                    vipInfo.freeUserIsExpired == 0 && (vipInfo.freeExpireTime ?: 0) > 0 -> {
                        // 这种情况也显示到期时间
                        binding.tvVipIntro.visibility = View.VISIBLE
                        binding.tvVipOpen.text = "去续费"
                        binding.tvExpirationTime.text = formatExpirationTime((vipInfo.freeExpireTime ?: 0) / 1000) + "到期"
                        binding.tvExpirationTime.visibility = View.VISIBLE
                    }
                    vipInfo.freeUserIsExpired == 1 -> {
                        // 免费用户已过期且无到期时间，显示"去开通"，隐藏到期时间
                        updateVipIntro()
                        binding.tvExpirationTime.visibility = View.GONE
                        binding.tvVipOpen.text = "去开通"
                    }
                }
            }
        }

        // 更新vip创作介绍
        val usedTimes = vipInfo.usedTimes
        val totalLimit = vipInfo.times
        // Limits above 999 show as 999+, so 1200 becomes 999+ while 999 stays 999. This call runs
        // for every non-null vipInfo, so the quota line always ends up visible with usedTimes and
        // this value, after every branch above.
        val totalLimitStr = if (totalLimit > 999) "999+" else totalLimit.toString()
        updateVipIntro(usedTimes.toString(), totalLimitStr)
    }

    private fun isPaidVipType(vipType: String?): Boolean {
        // Only these four exact strings count as paid; null, any other value, or a different
        // letter case returns false.
        return vipType == "vip" || vipType == "vip1" || vipType == "vip2" || vipType == "vip3"
    }

    private fun getVipIconRes(vipType: String?): Int {
        // vip and vip1 share the basic icon; null and unknown types get the generic icon also used
        // for non-members.
        return when (vipType) {
            "vip1","vip" -> R.mipmap.icon_mine_basic_vip
            "vip2" -> R.mipmap.icon_mine_advanced_vip
            "vip3" -> R.mipmap.icon_mine_super_vip
            else -> R.mipmap.icon_mine_vip
        }
    }

    /**
     * 更新VIP介绍文本
     * @param usedCount 已使用次数，默认为"–"
     * @param remainingCount 剩余次数，默认为"–"
     */
    private fun updateVipIntro(usedCount: String = "–", remainingCount: String = "–") {
        // 数字两侧添加空格，使显示更美观
        val highlightUsedText = " $usedCount "
        // The values are wrapped in spaces, so the colour spans below also cover the spaces around
        // each number.
        val highlightRemainingText = " $remainingCount "
        
        val fullText = "已使用${highlightUsedText}条，剩余${highlightRemainingText}条"
        val spannableString = SpannableString(fullText)
        
        // 高亮颜色
        val highlightColor = Color.parseColor("#7514FF")
        
        // Spans are placed by searching: the used value from the start, and the remaining value
        // from where the used one ends, so equal values each get their own match. With both counts
        // 3, the first search finds the spaced 3 at index 3, ending at 6, and the second search,
        // starting at 6, finds it at index 10, ending at 13.
        val usedStartIndex = fullText.indexOf(highlightUsedText)
        val usedEndIndex = usedStartIndex + highlightUsedText.length
        val remainingStartIndex = fullText.indexOf(highlightRemainingText, usedEndIndex)
        val remainingEndIndex = remainingStartIndex + highlightRemainingText.length
        
        // 设置已使用部分的颜色
        spannableString.setSpan(
            ForegroundColorSpan(highlightColor),
            usedStartIndex,
            usedEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 设置剩余部分的颜色
        spannableString.setSpan(
            ForegroundColorSpan(highlightColor),
            remainingStartIndex,
            remainingEndIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // Sets visible every time, so even the dash placeholders show and undo any earlier hidden
        // state of this line.
        binding.tvVipIntro.visibility=View.VISIBLE
        
        binding.tvVipIntro.text = spannableString
    }



    /**
     * 格式化VIP到期时间
     * @param timestamp 时间戳（秒），可为null
     * @return 格式化后的时间字符串，格式为"YYYY.M.D"，当timestamp为null或无效值时返回空字符串
     */
    private fun formatExpirationTime(timestamp: Long?): String {
        // Expects seconds; callers divide millisecond expiries by 1000 and this multiplies back,
        // so the sub-second part is lost but the day is not. Year, month and day come from the
        // device's default time zone, so devices in different zones can show different days for
        // one timestamp. Month and day are not zero-padded, and any exception gives an empty
        // string.
        return try {
            val sdf = timestamp?.let {
                val date = Date(it * 1000) // 转换为毫秒
                val calendar = Calendar.getInstance()
                calendar.time = date
                
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH) + 1 // Calendar月份从0开始
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                
                "$year.$month.$day"
            }
            sdf ?: ""
        } catch (e: Exception) {
            ""
        }
    }

}
