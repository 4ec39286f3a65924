/*
 * A permission callback that ends recording on the given activity once a permission request comes
 * back with nothing denied.
 */
package com.lorbezo.ai.ui.record

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.permission.base.IPermission

/**
 * 权限回调类
 */
class OnClickPermissionCallback(
    private val activity: RecordActivity
) : OnPermissionCallback {
    override fun onResult(grantedList: MutableList<IPermission?>, deniedList: MutableList<IPermission?>) {
        // A single denied permission skips finishRecording, no matter how many others were
        // granted.
        if (deniedList.isEmpty()) {
            activity.finishRecording()
        }
    }
}
