/*
 * A permission callback that receives results but does nothing for a full grant or for any denial.
 */
package com.lorbezo.ai.ui.record

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.permission.base.IPermission

class RequestPermissionCallback : OnPermissionCallback {

    override fun onResult(
        grantedList: MutableList<IPermission?>,
        deniedList: MutableList<IPermission?>
    ) {
        if (deniedList.isEmpty()) {

        }
    }
}
