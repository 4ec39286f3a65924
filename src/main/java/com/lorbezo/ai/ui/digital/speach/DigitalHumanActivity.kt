package com.lorbezo.ai.ui.digital.speach

import android.content.Intent
import androidx.activity.viewModels
import com.lorbezo.ai.base.BaseComposeActivity
import com.lorbezo.ai.ui.material.MaterialActivity
import com.lorbezo.ai.ui.myworks.MyWorksActivity
import com.lorbezo.ai.util.FragmentStateManager
import com.lorbezo.ai.util.VideoAutoSaveSettings

class DigitalHumanActivity : BaseComposeActivity() {

    private val digitalHumanViewModel: DigitalHumanViewModel by viewModels()

    companion object {
        const val EXTRA_SCRIPT_ID = "scriptId"
        const val EXTRA_SCRIPT_CONTENT = "scriptContent"
        const val EXTRA_IN_RECORD_PLAN = "inRecordPlan"
    }

    override fun setComposeContent() {
        // A missing extra defaults to -1, and any negative id becomes null, so the screen never
        // receives an invalid id.
        val scriptId = intent.getIntExtra(EXTRA_SCRIPT_ID, -1).takeIf { it >= 0 }
        val scriptContent = intent.getStringExtra(EXTRA_SCRIPT_CONTENT)
        val inRecordPlan = intent.getBooleanExtra(EXTRA_IN_RECORD_PLAN, false)
        // Every callback ends with finish(), so going to materials or my works does not leave this
        // screen on the back stack.
        setComposeContent {
            DigitalHumanApp(
                statusBarPadding = getStatusBarPadding(),
                viewModel = digitalHumanViewModel,
                scriptId = scriptId,
                scriptContent = scriptContent,
                inRecordPlan = inRecordPlan,
                onBack = {
                    finish()
                },
                onMaterial = {
                    startActivity(
                        Intent(this, MaterialActivity::class.java).apply {
                            val categoryName = VideoAutoSaveSettings.getCustomerCategoryName()
                            // A null or blank category name leaves the extra out rather than
                            // passing an empty value.
                            if (!categoryName.isNullOrBlank()) {
                                putExtra("initial_primary_category_name", categoryName)
                            }
                        }
                    )
                    finish()
                },
                onMyWorks = {
                    FragmentStateManager.saveMyProductCheckBoxState(1)
                    startActivity(Intent(this, MyWorksActivity::class.java))
                    finish()
                }
            )
        }
    }
}
