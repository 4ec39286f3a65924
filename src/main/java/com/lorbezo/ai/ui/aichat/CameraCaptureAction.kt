/*
 * Starts a photo capture. Each invocation creates a fresh image Uri, stores it in cameraUri and
 * then launches the take-picture contract with that Uri, so the camera writes to it.
 */
package com.lorbezo.ai.ui.aichat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorbezo.ai.ui.aichat.utils.createAiChatCameraImageUri

internal class CameraCaptureAction(
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUri: MutableState<Uri>,
) : () -> Unit {
    override fun invoke() {
        val uri = context.createAiChatCameraImageUri()
        cameraUri.value = uri
        takePictureLauncher.launch(cameraUri.value)
    }
}
