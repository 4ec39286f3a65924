/*
 * As a () -> Unit it can serve directly as a back callback. Each call pops one back-stack entry.
 */
package com.lorbezo.ai.ui.pip

import androidx.navigation.NavHostController

/**
 * 视频裁剪页返回：回到模板页，已选模板保留。
 */
internal class PipVideoCropBackHandler(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
