/*
 * Handles the result of a permission request by opening the system video picker, but only when no
 * permission was denied.
 */
package com.lorbezo.ai.ui.customscript

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.permission.base.IPermission

private class PermissionRequestCallback(
    private val uploader: VideoClipUploader
) : OnPermissionCallback {
    override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
        // A single denied permission ends the flow here silently, with no picker and no message.
        if (deniedList.isNotEmpty()) {
            return
        }
        uploader.openSystemVideoPicker()
    }
}
