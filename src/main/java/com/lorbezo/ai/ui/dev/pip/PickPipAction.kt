package com.lorbezo.ai.ui.dev.pip

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

/** 选择画中画视频的点击处理。 */
internal fun pickPipAction(launcher: ManagedActivityResultLauncher<String, Uri?>): () -> Unit = {
    launcher.launch("video/*")
}
