package com.lorbezo.ai.base

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.gyf.immersionbar.ImmersionBar

/**
 * Compose screens: content is drawn under a transparent status bar, and [getStatusBarPadding]
 * gives the height to keep clear.
 */
abstract class BaseComposeActivity : BaseAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this, false)
            .transparentBar()
            .statusBarDarkFont(true)
            .navigationBarDarkIcon(true)
            .init()
        setComposeContent()
    }

    /**
     * Sets the screen's content, normally through setComposeContent { ... }.
     */
    abstract fun setComposeContent()

    protected fun setComposeContent(content: @Composable () -> Unit) {
        setContent { content() }
    }

    @Composable
    protected fun getStatusBarPadding(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
}
