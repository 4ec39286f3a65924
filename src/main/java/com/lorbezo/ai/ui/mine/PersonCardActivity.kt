/*
 * Edits a personal card: a PersonalCard is read as JSON from MMKV under "person_card_info", shown
 * in the name and position rows, the switch and one CustomerHonorLayout per honor, and written
 * back when the user leaves. Both back paths go through handleData, which decides between
 * finishing, prompting through sureDialog, or saving locally and sending the card to
 * SettingViewModel. The activity finishes itself once updateUserCardState emits Success. In
 * honorLl, the child at index 0 is never treated as an honor row; every loop starts at 1.
 */
package com.lorbezo.ai.ui.mine

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.bean.PersonalCard
import com.lorbezo.ai.databinding.ActPersonCardLayoutBinding
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.DensityUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.permission.CustomPermissionDialog
import com.lorbezo.ai.util.view.CustomerHonorLayout
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PersonCardActivity : BaseActivity<ActPersonCardLayoutBinding>(ActPersonCardLayoutBinding::inflate) {

    private var personalCard: PersonalCard? = null

    private val settingViewModel by viewModels<SettingViewModel>()

    /**
     * Set by a switch toggle, by addView and by checkChange, and never set back to false here;
     * restoring stored honors in initialize also sets it, since each goes through addView.
     */
    private var changeMsg = false

    /**
     * Created on first use; the cancel button dismisses and finishes without saving, while the
     * confirm button only dismisses, so the user stays on the screen.
     */
    private val sureDialog: CustomPermissionDialog by lazy {
        CustomPermissionDialog.Builder(this)
            .setTitle("\u6709\u4fe1\u606f\u672a\u586b\u5199")
            .setContent("\u6709\u4fe1\u606f\u672a\u586b\u5199\uff0c\u662f\u5426\u7ee7\u7eed\u7f16\u8f91")
            .setCancelButton("\u653e\u5f03") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                finish()
            }
            .setConfirmButton("\u53bb\u586b\u5199") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }.build()
    }
    override fun initialize() {
        // System back is routed into handleData, so leaving by gesture saves or prompts exactly
        // like the title back button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleData()
            }
        })
        binding.titleLayout.tvTitle.text = "\u4e2a\u4eba\u540d\u7247"

        // The empty default means nothing is stored, in which case personalCard stays null and the
        // fields stay blank.
        val string = MMKVUtils.getString("person_card_info", "")
        if (string.isNotEmpty()) {
            LogUtil.i("PersonalCard","PersonalCard---->$string")
            personalCard= Gson().fromJson(string,PersonalCard::class.java)
        }

        personalCard?.let {
            binding.nameHl.setContentText(it.name?:"")
            binding.positinHl.setContentText(it.position?:"")
            binding.switchCard.isChecked = it.videoShowSwitch == 1
            it.honors?.forEach { it ->
                addView(it)
            }
            // Called after the honor rows are added so the restored rows receive the same enabled
            // state.
            setState(it.videoShowSwitch == 1)
        }


        // Runs after every layout pass; five children means the index-0 child plus four honor
        // rows, at which point the add button is hidden.
        binding.honorLl.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.honorLl.childCount == 5)
                binding.addHonorTv.visibility = View.GONE
            else
                binding.addHonorTv.visibility = View.VISIBLE
        }
        lifecycleScope.launch {
            // Success shows a toast and closes the screen; Error only shows a toast so the user
            // can retry; other states are ignored.
            settingViewModel.updateUserCardState.collectLatest { it ->
                when (it) {
                    is UiState.Success -> {
                        toast("\u66f4\u65b0\u6210\u529f")
                        finish()
                    }

                    is UiState.Error -> {
                        toast("\u4fe1\u606f\u4fdd\u5b58\u5931\u8d25")
                    }

                    else -> {

                    }
                }
            }
        }
    }

    override fun setListeners() {
        binding.titleLayout.ivBack.setOnClickListener {
            handleData()
        }
        binding.switchCard.setOnCheckedChangeListener { _, isChecked ->
            setState(isChecked)
            changeMsg = true
        }
        binding.addHonorTv.setOnClickListener {
            addView()
        }
    }

    /**
     * Order matters: checkChange must run first so edits inside rows count, and the dialog check
     * must come before any data is read.
     */
    private fun handleData() {
        checkChange()
        if (!changeMsg) {
            finish()
            return
        }
        showDialog()
        // A missing name or position opens the dialog, and nothing is saved on this pass.
        if (sureDialog.isShowing) return

        val honors = mutableListOf<String>()
        // Blank rows are dropped, so rows "A", "", "B" give ["A", "B"].
        for (i in 1 until binding.honorLl.childCount) {
            val layout: CustomerHonorLayout = binding.honorLl.getChildAt(i) as CustomerHonorLayout
            val contentText = layout.getContentText()
            if (contentText.isNotEmpty()) {
                honors.add(contentText)
            }
        }
        LogUtil.i("PersonalCard","binding.switchCard.isChecked---->"+binding.switchCard.isChecked)

        // Stored as 1 or 0, matching the == 1 checks in initialize.
        val videoShowSwitch=if (binding.switchCard.isChecked) 1 else 0

        if (personalCard == null) {
            personalCard = PersonalCard()
        }

        personalCard?.apply {
            name=binding.nameHl.getContentText()
            position=binding.positinHl.getContentText()
            this.videoShowSwitch=videoShowSwitch
            this.honors=honors
        }

        // The local copy is written before the request, so it holds the edits even if the update
        // later fails.
        MMKVUtils.put("person_card_info", Gson().toJson(personalCard))
        settingViewModel.updateUserCardInfo(personalCard!!)
    }

    /**
     * Each row is 40dp high with a 6dp top margin, converted to pixels through DensityUtil.
     */
    private fun addView(text: String? = "") {
        val customerHonorLayout=CustomerHonorLayout(this)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.getInstance().dp2px(this, 40f)
        )
        layoutParams.apply {
            topMargin = DensityUtil.getInstance().dp2px(this@PersonCardActivity, 6f)
        }
        // Null or empty text leaves the row showing only its hint.
        if (text?.isNotEmpty() == true){
            customerHonorLayout.setContentText(text)
        }
        customerHonorLayout.setHintText(R.string.honor_text)
        binding.honorLl.addView(customerHonorLayout, layoutParams)
        changeMsg=true
    }

    private fun showDialog() {
        // The isShowing guards stop the second check from showing the dialog again when both
        // fields are empty.
        if (binding.nameHl.getContentText().isEmpty() && !sureDialog.isShowing) sureDialog.show()
        if (binding.positinHl.getContentText().isEmpty() && !sureDialog.isShowing) sureDialog.show()
    }

    private fun checkChange() {
        // Stops at the first row that reports a change, since one is enough.
        for (i in 1 until binding.honorLl.childCount) {
            val layout: CustomerHonorLayout = binding.honorLl.getChildAt(i) as CustomerHonorLayout
            if (layout.changeCustomer) {
                changeMsg=true
                break
            }
        }
        if (binding.nameHl.changeCustomer|| binding.positinHl.changeCustomer) changeMsg=true
    }

    /**
     * Applies to the labels, the add button and every honor row, so a switched-off card cannot be
     * edited.
     */
    private fun setState(isChecked: Boolean) {
        binding.posTv.isEnabled = isChecked
        binding.nameTv.isEnabled = isChecked
        binding.addHonorTv.isEnabled = isChecked
        binding.honorShowTv.isEnabled = isChecked
        binding.nameHl.setClEnable(isChecked)
        binding.positinHl.setClEnable(isChecked)
        for (i in 1 until binding.honorLl.childCount) {
            val layout: CustomerHonorLayout = binding.honorLl.getChildAt(i) as CustomerHonorLayout
            layout.setClEnable(isChecked)
        }
    }
}
