/*
 * Screen titled with the shooting-plan string that hosts NeedRecordFragment in one container; the
 * title bar's back icon finishes it.
 */
package com.lorbezo.ai.ui.shootingplan

import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityFragmentHostBinding
import com.lorbezo.ai.ui.record.NeedRecordFragment

class ShootingPlanActivity : BaseActivity<ActivityFragmentHostBinding>(ActivityFragmentHostBinding::inflate) {

    override fun initialize() {
        binding.layoutTitle.tvTitle.text = getString(R.string.mine_shooting_plan)
        // 默认展示 NeedRecordFragment
        if (supportFragmentManager.findFragmentById(binding.fragmentContainer.id) == null) {
            // Skipped when the container already holds a fragment, so one restored after
            // recreation is kept rather than replaced.
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, NeedRecordFragment())
                .commit()
        }
    }

    override fun setListeners() {
        binding.layoutTitle.ivBack.setOnClickListener { finish() }
    }
}
