/*
 * Hosts MaterialFragment under a titled screen whose back arrow finishes the activity. The
 * fragment is created and placed in fragment_container only while the container is empty. It
 * receives true and the optional initial primary category name from the launching intent, and a
 * missing extra is passed on as null.
 */
package com.lorbezo.ai.ui.material

import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActivityMaterialBinding

class MaterialActivity : BaseActivity<ActivityMaterialBinding>(ActivityMaterialBinding::inflate) {

    companion object {
        const val EXTRA_INITIAL_PRIMARY_CATEGORY_NAME = "initial_primary_category_name"
    }

    override fun initialize() {
        binding.layoutTitle.tvTitle.text = "素材"
        binding.layoutTitle.ivBack.setOnClickListener { finish() }

        // If we have saved instance state, fragment will be restored automatically
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val initialCategoryName = intent.getStringExtra(EXTRA_INITIAL_PRIMARY_CATEGORY_NAME)
            val fragment = MaterialFragment.newInstance(
                true,
                initialCategoryName
            )
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }
}
