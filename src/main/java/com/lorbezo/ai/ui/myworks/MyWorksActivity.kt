/*
 * Hosts the works list screen: it sets the title bar text, puts a MyProductFragment in the
 * container, and closes when the back icon is tapped.
 */
package com.lorbezo.ai.ui.myworks

import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityFragmentHostBinding
import com.lorbezo.ai.ui.record.MyProductFragment

class MyWorksActivity : BaseActivity<ActivityFragmentHostBinding>(ActivityFragmentHostBinding::inflate) {

    override fun initialize() {
        binding.layoutTitle.tvTitle.text = getString(R.string.mine_my_works)
        // The null check keeps a fragment that was restored after recreation, such as a rotation,
        // instead of replacing it with a fresh instance.
        if (supportFragmentManager.findFragmentById(binding.fragmentContainer.id) == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, MyProductFragment())
                .commit()
        }
    }

    override fun setListeners() {
        binding.layoutTitle.ivBack.setOnClickListener { finish() }
    }
}
