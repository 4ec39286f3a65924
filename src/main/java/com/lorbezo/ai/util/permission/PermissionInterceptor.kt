/*
 * Hooks the end of a permission request. When something was denied and the activity is still
 * usable, it offers a dialog naming the denied permissions, with a button that opens this app's
 * page in system settings. It then passes the granted and denied lists on unchanged.
 */
package com.lorbezo.ai.util.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.permission.base.IPermission

/**
 * 权限被拒绝时提示用户前往系统设置开启，然后照常回调结果。
 */
class PermissionInterceptor : OnPermissionInterceptor {

    override fun onRequestPermissionEnd(
        activity: Activity?,
        grantedList: List<IPermission>,
        deniedList: List<IPermission>,
        callback: OnPermissionCallback,
    ) {
        if (deniedList.isNotEmpty() && activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val names = deniedList.joinToString("、") { PermissionDescription.permissionName(it) }
            CustomPermissionDialog.Builder(activity)
                .setTitle("权限申请")
                .setContent("需要${names}权限才能继续，请在系统设置中开启")
                .setConfirmButton("去开启") { _, _ ->
                    activity.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                    )
                }
                .show()
        }
        // Runs whether or not the dialog was shown and does not wait for it, so callers get the
        // result at once.
        callback.onResult(grantedList, deniedList)
    }
}
