/*
 * Context helpers for the AI chat screen. They find the Activity behind a possibly wrapped
 * Context, gate camera use on the runtime camera permission, produce a FileProvider Uri for a new
 * JPEG in internal files storage, and read a content Uri's display name. findActivity can supply
 * the Activity that the permission helper needs.
 */
package com.lorbezo.ai.ui.aichat.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.FileProvider
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import java.io.File

/**
 * AI 对话页交互工具：
 * - 相机权限申请（拍照入口）；
 * - 相机拍照 Uri 临时文件（`ai_chat_camera_*.jpg`）；
 * - 上下文转 Activity；
 * - 查询 Uri 对应的显示名称。
 */
fun Context.findActivity(): Activity? {
    var current: Context = this
    // Unwraps baseContext layers until an Activity appears; a Context that is not a wrapper ends
    // the walk with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

fun requestAiChatCameraPermission(
    activity: Activity?,
    onGranted: () -> Unit,
) {
    val ctx = activity ?: return
    // If the permission is already granted, onGranted runs at once and no request dialog is shown.
    if (XXPermissions.isGrantedPermissions(ctx, listOf(PermissionLists.getCameraPermission()))) {
        onGranted()
        return
    }
    XXPermissions.with(ctx)
        .permission(PermissionLists.getCameraPermission())
        .interceptor(PermissionInterceptor())
        .description(PermissionDescription())
        .request(
            object : OnPermissionCallback {
                override fun onResult(
                    grantedList: List<IPermission>,
                    deniedList: List<IPermission>,
                ) {
                    // Any denial shows a toast, so onGranted runs only when nothing was denied.
                    if (deniedList.isNotEmpty()) {
                        Toast.makeText(activity, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
                    } else {
                        onGranted()
                    }
                }
            },
        )
}

/**
 * 创建相机拍照输出 Uri（写入应用内部存储 `files`），
 * Uri 通过 FileProvider 提供。
 */
fun Context.createAiChatCameraImageUri(): Uri {
    // The millisecond timestamp gives each capture a distinct name; no file is created on disk
    // here.
    val file = File(filesDir, "ai_chat_camera_${System.currentTimeMillis()}.jpg")
    // This authority must match the manifest's FileProvider and cover filesDir, or getUriForFile
    // throws.
    return FileProvider.getUriForFile(
        this,
        "${packageName}.fileprovider",
        file,
    )
}

/**
 * 查询 Uri 的显示名称；查询失败、无记录或无该列时返回 `null`。
 */
fun Context.queryDisplayName(uri: Uri): String? {
    val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?: return null
    // use closes the cursor on every path, including the early null returns.
    cursor.use {
        if (!it.moveToFirst()) return null
        val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (columnIndex == -1) return null
        return it.getString(columnIndex)
    }
}
