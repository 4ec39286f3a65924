/*
 * Shows one script's details, loaded by the id in the launching intent, and lets the user record
 * it with the camera, record it with a digital human, or toggle it in the shooting plan.
 * initialize starts the load. setListeners collects the view model's flows, and each user action
 * calls a view-model method whose result comes back through its matching flow. The info load goes
 * to setView, the plan toggle to playFlow, the camera check to checkFlow, and the digital check to
 * digitalCheckFlow and then vipInfoFlow. Only setView assigns scriptBean, so every handler that
 * reads it checks isInitialized first. Leaving writes a need_refresh flag into the activity
 * result.
 */
package com.lorbezo.ai.ui.material

import android.content.Intent
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.bean.ScriptBean
import com.lorbezo.ai.databinding.ActMaterialInfoBinding
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.CommonDialog
import com.lorbezo.ai.ui.digital.speach.DigitalHumanActivity
import com.lorbezo.ai.ui.record.RecordActivity
import com.lorbezo.ai.ui.vip.member.VipMemberActivity
import com.lorbezo.ai.ui.vip.member.VipMemberType
import com.lorbezo.ai.util.AccountUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MaterialInfoAct : BaseActivity<ActMaterialInfoBinding>(ActMaterialInfoBinding::inflate) {

    /**
     * Obtained through viewModels(), so it is tied to this activity and survives configuration
     * changes; all network results reach the UI through its flows.
     */
    val materialViewModel: MaterialViewModel by viewModels()

    /**
     * Assigned only in setView after a successful load; reading it before then throws, which is
     * why listeners and collectors guard with isInitialized.
     */
    lateinit var scriptBean: ScriptBean
    private var needRefresh = false      // 是否需要通知上一页刷新
    var pendingPlanToggle: Boolean? = null  // 非 null 表示请求中，等待接口结果

    /**
     * elapsedRealtime of the last accepted take-picture click; it starts at 0, so the first click
     * passes the debounce.
     */
    private var lastTakePicClickTime = 0L

    // 来自 need_record 页时，失效弹窗显示两按（删除 / 取消）
    private var fromNeedRecord = false
    /**
     * Set on the first showStatusDialog call so later emissions of the same material do not stack
     * another blocking dialog.
     */
    private var hasShownStatusDialog = false

    override fun initialize() {
        binding.layoutTitle.tvTitle.text = getString(R.string.material_info)
        fromNeedRecord = intent.getBooleanExtra("fromNeedRecord", false)

        // -1 marks a missing id; then no load is started and both record buttons stay disabled.
        val dataId = intent.getIntExtra("dataId", -1)
        val lifecycleScope = this.lifecycleScope
        if (dataId != -1) {
            lifecycleScope.launch {
                // The result is not returned here; it arrives through materialBeanFlow, collected
                // in setListeners.
                materialViewModel.getMaterialInfo(dataId)
            }
        }

        // 未加载到数据前按钮默认禁用
        binding.btnGoTakePic.isEnabled = false
        // These are re-enabled only in setView, so neither record action can run before scriptBean
        // exists.
        binding.btnDigitalHumanRecord.isEnabled = false
    }

    override fun setListeners() {
        binding.layoutTitle.ivBack.setOnClickListener {
            finish()
        }

        val lifecycleScope = this.lifecycleScope
        lifecycleScope.launch {
            // Success hands the nested ScriptBean to setView; Error and Loading both keep the
            // record buttons disabled.
            materialViewModel.materialBeanFlow.collectLatest { uiState ->
                when (uiState) {
                    is UiState.Success -> {
                        setView(uiState.data.data)
                    }

                    is UiState.Error -> {
                        // This one error code shows a membership dialog instead of a toast, and
                        // its right button opens VipMemberActivity without a member type.
                        if (uiState.code == 1013020003) {
                            CommonDialog.Builder(this@MaterialInfoAct)
                                .setTitle("开通会员")
                                .setSubtitle("您的次数已用完，开通会员解锁拍摄")
                                .setLeftButtonText("取消")
                                .setRightButtonText("去开通")
                                .setOnRightButtonClickListener { dialog, v ->
                                    startActivity(VipMemberActivity.createIntent(this@MaterialInfoAct))
                                }
                                .show()
                        } else {
                            toast(uiState.message)
                        }
                        binding.btnGoTakePic.isEnabled = false
                        binding.btnDigitalHumanRecord.isEnabled = false
                    }

                    UiState.Loading -> {
                        // 加载中，不修改可见性
                        binding.btnGoTakePic.isEnabled = false
                        binding.btnDigitalHumanRecord.isEnabled = false
                    }
                }
            }
        }

        lifecycleScope.launch {
            // Carries the result of addRecordPlan or removeRecordPlan triggered by the plan icon
            // click.
            materialViewModel.playFlow.collectLatest { uiState ->
                when (uiState) {
                    is UiState.Success -> {
                        // 接口成功：根据最终 inAgent 状态更新 UI + 提示 Toast
                        if (!::scriptBean.isInitialized) return@collectLatest
                        // inAgent still holds the state from before the request, so the toast
                        // describes the completed change. Example: inAgent false gives the "add"
                        // toast, then it flips to true and the icon turns to icon_collect_down.
                        val script = scriptBean
                        val wasInPlan = script.inAgent
                        if (wasInPlan) {
                            toast("移除拍摄计划")
                        } else {
                            toast("加入拍摄计划")
                        }
                        script.inAgent = !wasInPlan
                        syncPlanCheckBox(script.inAgent)
                        // Clearing the pending marker lets the plan icon accept the next click.
                        pendingPlanToggle = null
                    }

                    is UiState.Error -> {
                        // 接口失败：Toast + 恢复原状态
                        toast(uiState.message)
                        // inAgent was never changed on failure, so this undoes the optimistic icon
                        // set in the click handler.
                        if (::scriptBean.isInitialized) syncPlanCheckBox(scriptBean.inAgent)
                        pendingPlanToggle = null
                    }

                    UiState.Loading -> {
                    }
                }
            }
        }


        lifecycleScope.launch {
            materialViewModel.checkFlow.collectLatest { uiState ->
                when (uiState) {
                    is UiState.Success -> {
                        if (!::scriptBean.isInitialized) {
                            return@collectLatest
                        }
                        // Status 0 opens RecordActivity with the whole script serialized by Gson
                        // under the "scriptBean" extra; any other status only toasts the server's
                        // reason.
                        if (uiState.data.data.status == 0) {
                            val intent =
                                Intent(this@MaterialInfoAct, RecordActivity::class.java)
                            val gson = Gson()
                            val jsonScriptBean = gson.toJson(scriptBean)
                            intent.putExtra("scriptBean", jsonScriptBean)
                            startActivity(intent)
                        } else {
                            toast(uiState.data.data.reason)
                        }
                    }

                    is UiState.Error -> {
                        // A null code becomes 0, which falls to the generic toast branch.
                        val code = uiState.code ?: 0
                        val message = uiState.message
                        when (code) {
                            // Opens the membership page with ADVANCED type; the server message is
                            // used as the subtitle unless it is empty.
                            1013020004 -> {
                                // 次数用完 → 开通会员
                                CommonDialog.Builder(this@MaterialInfoAct)
                                    .setTitle("开通会员")
                                    .setSubtitle(message.ifEmpty { "您的次数已用完，开通会员解锁拍摄" })
                                    .setLeftButtonText("取消")
                                    .setRightButtonText("去开通")
                                    .setOnLeftButtonClickListener { _, _ -> }
                                    .setOnRightButtonClickListener { dialog, v ->
                                        startActivity(
                                            VipMemberActivity.createIntent(
                                                this@MaterialInfoAct,
                                                VipMemberType.ADVANCED
                                            )
                                        )
                                    }
                                    .show()
                            }

                            // Only a toast, using the server message or the built-in fallback text
                            // when the message is empty.
                            1015028003 -> {
                                // 专属 VIP 只能使用专用脚本
                                val msg = message.ifEmpty { "您是星河专属VIP，请使用星河专用脚本" }
                                toast(msg)
                            }

                            else -> {
                                toast(uiState.message)
                            }
                        }
                    }

                    UiState.Loading -> {
                    }
                }
            }
        }

        // 数字人录制：先校验是否可录制，再获取会员信息
        lifecycleScope.launch {
            // Every Error except 1015028003 still goes on to getVipInfo, so that code is the only
            // check failure that blocks digital-human recording here.
            materialViewModel.digitalCheckFlow.collectLatest { uiState ->
                when (uiState) {
                    is UiState.Success -> {
                        // 校验通过 → 获取会员信息
                        materialViewModel.getVipInfo()
                    }
                    is UiState.Error -> {
                        if (uiState.code == 1015028003) {
                            val msg = uiState.message.ifEmpty { "您是星河专属VIP，请使用星河专用脚本" }
                            toast(msg)
                        } else {
                            materialViewModel.getVipInfo()
                        }
                    }

                    UiState.Loading -> {
                    }
                }
            }
        }

        // 会员信息 → 检查积分是否足够录制 → 跳转录制页 / 积分不足弹窗
        lifecycleScope.launch {
            materialViewModel.vipInfoFlow.collectLatest { uiState ->
                when (uiState) {
                    is UiState.Success -> {
                        if (!::scriptBean.isInitialized) return@collectLatest
                        // Missing counts are treated as 0, so a response without point data leads
                        // to the insufficient-points dialog.
                        val pointCount = uiState.data.data.pointCount ?: 0
                        val usedPoint = uiState.data.data.usedPoint ?: 0
                        // Remaining points must exceed 1. Example: pointCount 10 and usedPoint 9
                        // leave 1, which shows the dialog; usedPoint 8 leaves 2, which starts
                        // recording.
                        if (pointCount - usedPoint > 1) {
                            // 积分足够 → 跳转录制
                            startDigitalHumanRecord()
                        } else {
                            showPointInsufficientDialog()
                        }
                    }
                    is UiState.Error -> {
                        toast(uiState.message)
                    }

                    UiState.Loading -> {
                    }
                }
            }
        }

        // 计划复选框：点击切换计划状态
        binding.cbAddPlan.setOnClickListener {
            // Before the material has loaded, clicks are ignored entirely.
            if (!::scriptBean.isInitialized) return@setOnClickListener
            val script = scriptBean
            if (!AccountUtil.isLogin()) {
                // 未登录：回退点击前状态 + 跳转登录
                syncPlanCheckBox(script.inAgent)
                this.startActivity(Intent(this@MaterialInfoAct, LoginActivity::class.java))
                return@setOnClickListener
            }
            // 已登录：拦截重复点击
            if (pendingPlanToggle != null) {
                syncPlanCheckBox(script.inAgent)
                return@setOnClickListener
            }
            // The target is the opposite of the confirmed inAgent, not of the icon currently
            // shown.
            val targetIn = !script.inAgent
            pendingPlanToggle = targetIn
            // Optimistic icon update; the playFlow Success branch flips inAgent to match it, and
            // the Error branch restores the old icon.
            syncPlanCheckBox(targetIn)
            lifecycleScope.launch {
                if (targetIn) materialViewModel.addRecordPlan(scriptBean.id)
                else materialViewModel.removeRecordPlan(scriptBean.id)
            }
        }

        binding.btnGoTakePic.setOnClickListener {
            // 1000ms 防抖
            val now = SystemClock.elapsedRealtime()
            // Clicks within 1000 ms of the last accepted one are dropped. The timestamp updates
            // before the login check, so a click that opens the login page also starts the window.
            if (now - lastTakePicClickTime < 1000L) return@setOnClickListener
            lastTakePicClickTime = now

            if (!AccountUtil.isLogin()) {
                this.startActivity(Intent(this@MaterialInfoAct, LoginActivity::class.java))
            } else {
                lifecycleScope.launch {
                    if (::scriptBean.isInitialized) {
                        // The outcome arrives through checkFlow, which decides between opening
                        // RecordActivity and showing an error.
                        materialViewModel.checkRecord(scriptBean.id)
                    }
                }
            }
        }

        // 数字人录制按钮：先校验是否可录制
        binding.btnDigitalHumanRecord.setOnClickListener {
            if (!::scriptBean.isInitialized) return@setOnClickListener
            if (!AccountUtil.isLogin()) {
                startActivity(Intent(this@MaterialInfoAct, LoginActivity::class.java))
                return@setOnClickListener
            }
            lifecycleScope.launch {
                // The outcome arrives through digitalCheckFlow, which chains into getVipInfo and
                // then the points check.
                materialViewModel.checkRecordForDigital(scriptBean.id)
            }
        }
    }

    /**
     * Reached only from the vipInfoFlow points check, after scriptBean is confirmed initialized. A
     * null content is sent as an empty string.
     */
    fun startDigitalHumanRecord() {
        val script = scriptBean
        val intent = android.content.Intent(this, DigitalHumanActivity::class.java).apply {
            putExtra("scriptId", script.id)
            putExtra("scriptContent", script.content ?: "")
            putExtra("inRecordPlan", script.inAgent)
        }
        startActivity(intent)
    }

    /**
     * Only the right button gets a listener, opening the membership page with ADVANCED type.
     */
    fun showPointInsufficientDialog() {
        CommonDialog.Builder(this@MaterialInfoAct)
            .setTitle("开通会员")
            .setSubtitle("您的积分不足，解锁更多积分")
            .setLeftButtonText("取消")
            .setRightButtonText("去充值")
            .setOnRightButtonClickListener { _, _ ->
                startActivity(
                    VipMemberActivity.createIntent(
                        this@MaterialInfoAct,
                        VipMemberType.ADVANCED
                    )
                )
            }
            .show()
    }

    /**
     * 同步"加入拍摄计划"按钮图标：
     * - inPlan = true  → icon_collect_down
     * - inPlan = false → icon_collect_nor
     */
    fun syncPlanCheckBox(inPlan: Boolean) {
        val res = if (inPlan) R.mipmap.icon_collect_down else R.mipmap.icon_collect_nor
        binding.cbAddPlan.setImageResource(res)
    }

    /**
     * Runs on every successful load; it rebinds scriptBean and rebuilds all content, then applies
     * the scriptStatus handling at the end.
     */
    fun setView(materialBean: ScriptBean) {
        scriptBean = materialBean

        // 数据已加载，启用录制按钮
        binding.btnGoTakePic.isEnabled = true
        binding.btnDigitalHumanRecord.isEnabled = true

        // Title and subtitle are joined with no separator.
        binding.tvMaterialTitle.text = materialBean.title + materialBean.subTitle
        binding.tvMaterialInfo.text = materialBean.content
        // Picks the cover: coverImg if it is non-empty, else imgUrlContent, else imgUrl. An empty
        // imgUrlContent is not skipped, and when all three are null no image is loaded.
        val picUrl = materialBean.coverImg?.takeIf { it.isNotEmpty() }
            ?: materialBean.imgUrlContent
            ?: materialBean.imgUrl
        picUrl?.let {
            Glide.with(this@MaterialInfoAct).load(it).into(binding.ivBannerPhoto)
        }

        val subCategories = materialBean.tags
        if (subCategories != null) {
            // Cleared before inflating so repeated setView calls do not duplicate tags; when tags
            // is null, the old tags are left in place.
            binding.llTagContainer.removeAllViews()
            for (subCategory in subCategories) {
                val view: View = LayoutInflater.from(this).inflate(
                    R.layout.item_sub_category,
                    binding.llTagContainer,
                    false
                )
                val tvSubCategoryName =
                    view.findViewById<TextView>(R.id.subCategoryName)
                tvSubCategoryName.text = subCategory
                binding.llTagContainer.addView(view)
            }
        }

        val categories = materialBean.categories
        if (categories != null) {
            var categoriesStr = ""
            // Joins with " | " between items only; for example, ["A","B","C"] becomes "A | B | C",
            // and an empty list gives "".
            for ((index, value) in categories.withIndex()) {
                categoriesStr += value + if (index != categories.size - 1) " | " else ""
            }
            binding.tvTab.text = categoriesStr
        }

        // 初始化"加入拍摄计划"状态 + 按钮可见性
        syncPlanCheckBox(scriptBean.inAgent)
        // Visibility is set here, after the icon matches inAgent; status 3 hides it again below.
        binding.cbAddPlan.visibility = View.VISIBLE

        // status 为 3 或 4 时弹出状态弹窗；status 为 3 时另清空内容并隐藏按钮
        val status = materialBean.scriptStatus ?: 0
        if (status == 3 || status == 4) {
            // Status 3 blanks every content field and hides all three action buttons; status 4
            // leaves the content visible and only shows the dialog.
            if (status == 3) {
                // 文案优化中：清空文案内容 + 显示占位封面 + 隐藏录制按钮/计划按钮
                binding.tvMaterialTitle.text = ""
                binding.tvMaterialInfo.text = ""
                binding.tvTab.text = ""
                binding.llTagContainer.removeAllViews()
                binding.ivBannerPhoto.setImageResource(R.mipmap.ic_material_detail_placeholder)
                binding.btnGoTakePic.visibility = View.GONE
                binding.btnDigitalHumanRecord.visibility = View.GONE
                binding.cbAddPlan.visibility = View.GONE
            }
            showStatusDialog(status)
        }
    }

    /** 文案失效 / 优化中弹窗，弹一次 */
    private fun showStatusDialog(status: Int) {
        // The flag is set before building the dialog, so each activity instance shows it at most
        // once.
        if (hasShownStatusDialog) return
        hasShownStatusDialog = true

        val ctx = this@MaterialInfoAct
        // Outside touches and back-cancel are disabled, so the dialog's buttons are the intended
        // way out of this dialog.
        val builder = CommonDialog.Builder(ctx)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
        // Status 3 is checked first, so fromNeedRecord only affects status 4.
        when {
            // 优化中
            status == 3 -> {
                builder.setTitle("文案优化中，敬请期待\n先去拍拍其他的")
                    .setLeftButtonText("取消")
                    .setRightButtonText("确定")
                    .setOnLeftButtonClickListener { _, _ -> finishWithRefresh() }
                    .setOnRightButtonClickListener { _, _ -> finishWithRefresh() }
            }
            // 失效（从 need_record 页进入） → 删除 / 取消
            fromNeedRecord -> {
                // The left "delete" button only finishes with the refresh flag; no delete request
                // is made in this activity, and the right button's listener does nothing.
                builder.setTitle("文案已失效，是否删除")
                    .setLeftButtonText("删除")
                    .setRightButtonText("取消")
                    .setLeftButtonTextColor(ContextCompat.getColor(ctx, R.color.color_7514ff))
                    .setRightButtonTextColor(ContextCompat.getColor(ctx, R.color.gray_888DA1))
                    .setOnLeftButtonClickListener { _, _ ->
                        finishWithRefresh()
                    }
                    .setOnRightButtonClickListener { _, _ -> }
            }
            // 普通失效
            else -> {
                builder.setTitle("文案已失效")
                    .setLeftButtonText("取消")
                    .setRightButtonText("确定")
                    .setOnLeftButtonClickListener { _, _ -> finishWithRefresh() }
                    .setOnRightButtonClickListener { _, _ -> finishWithRefresh() }
            }
        }
        builder.show()
    }

    /** 关闭页面并回带 need_refresh 给列表刷新 */
    private fun finishWithRefresh() {
        // Keeps the flag true, so the result written again in onStop also reports a refresh.
        needRefresh = true
        val result = Intent().apply {
            // Copies the launching extras, such as dataId and fromNeedRecord, into the result so
            // the caller can tell which item came back.
            putExtras(intent)
            putExtra("need_refresh", true)
        }
        setResult(android.app.Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        private const val TAG = "MaterialInfoAct"
    }

    // 页面停止时，将刷新标志写入返回结果
    override fun onStop() {
        super.onStop()
        // Runs whenever the activity stops and always reports RESULT_OK, with need_refresh
        // carrying the current needRefresh value, which is false unless finishWithRefresh ran.
        val result = Intent().apply {
            putExtras(intent)
            putExtra("need_refresh", needRefresh)
        }
        setResult(android.app.Activity.RESULT_OK, result)
    }
}
