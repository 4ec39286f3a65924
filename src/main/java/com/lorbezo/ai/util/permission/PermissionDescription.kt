/*
 * Shows a full-width popup at the top of the activity between the library's request-start and
 * request-end callbacks. The popup is titled with the joined permission labels and lists one usage
 * line per permission. The start callback builds the popup, posts its showing and keeps it in
 * popup; the end callback dismisses it and clears the field. PermissionInterceptor reuses the
 * label mapping for its denial message.
 */
package com.lorbezo.ai.util.permission

import android.Manifest
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import com.hjq.permissions.OnPermissionDescription
import com.hjq.permissions.permission.base.IPermission
import com.lorbezo.ai.databinding.PermissionDescriptionPopupBinding

/**
 * 系统权限弹窗出现期间，在页面顶部说明申请该权限的用途。
 */
class PermissionDescription : OnPermissionDescription {

    private var popup: PopupWindow? = null

    override fun onRequestPermissionStart(activity: Activity, permissions: List<IPermission>) {
        // A finishing or destroyed activity gets no popup, and popup keeps its previous value.
        if (activity.isFinishing || activity.isDestroyed) return
        val binding = PermissionDescriptionPopupBinding.inflate(activity.layoutInflater)
        binding.tvPermissionName.text = permissions.joinToString("、") { permissionName(it) } + "权限使用说明"
        binding.tvPermissionDescriptionMessage.text = permissions.joinToString("\n") { permissionUsage(it) }
        val window = PopupWindow(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val anchor = activity.window.decorView
        // Showing is posted to the decor view so it runs once the view is attached and has a
        // window token. The activity state is checked again because the activity may finish before
        // the post runs.
        anchor.post {
            if (!activity.isFinishing && !activity.isDestroyed) window.showAtLocation(anchor, Gravity.TOP, 0, 0)
        }
        popup = window
    }

    override fun onRequestPermissionEnd(activity: Activity, permissions: List<IPermission>) {
        popup?.dismiss()
        popup = null
    }

    companion object {
        /**
         * Any permission not listed falls back to the storage label; for example, CAMERA plus
         * RECORD_AUDIO gives the title "相机、麦克风权限使用说明".
         */
        fun permissionName(permission: IPermission): String = when (permission.permissionName) {
            Manifest.permission.CAMERA -> "相机"
            Manifest.permission.RECORD_AUDIO -> "麦克风"
            Manifest.permission.READ_MEDIA_IMAGES -> "照片"
            Manifest.permission.READ_MEDIA_VIDEO -> "视频"
            else -> "存储"
        }

        private fun permissionUsage(permission: IPermission): String = when (permission.permissionName) {
            Manifest.permission.CAMERA -> "用于拍摄视频、拍照和更换头像"
            Manifest.permission.RECORD_AUDIO -> "用于录制视频声音和语音输入"
            Manifest.permission.READ_MEDIA_IMAGES -> "用于从相册选择图片"
            Manifest.permission.READ_MEDIA_VIDEO -> "用于从相册选择视频"
            else -> "用于读取和保存图片、视频"
        }
    }
}
