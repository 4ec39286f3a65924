/*
 * Starts the cover save after a permission request returns. If every permission was granted, it
 * sets the shared loading flag and passes the bitmap, PAG path, configs, texts, video path and
 * portrait to saveCoverWithPagToGallery. It also passes a CoverSaveDoneOnResult built on that same
 * loading flag. That callback clears the flag and then either finishes the flow or shows a retry
 * toast. The loading flag is therefore set here and cleared only by the completion callback.
 */
package com.lorbezo.ai.ui.cover

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.permission.base.IPermission

class SaveCoverPermissionCallback(
    private val isLoading: MutableState<Boolean>,
    private val currentActivity: Activity,
    private val bitmap: Bitmap,
    private val pagPath: String?,
    private val configs: List<CoverConfig>,
    private val configTexts: SnapshotStateList<String>,
    private val currentVideoPath: String,
    private val hasImageLayer: Boolean,
    private val portraitForSave: Bitmap?,
    private val onFinishClick: () -> Unit,
) : OnPermissionCallback {
    override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
        // If any permission is denied, the callback returns without a message and leaves the
        // loading flag unchanged.
        if (deniedList.isNotEmpty()) {
            return
        }
        // Set before the save starts; only the CoverSaveDoneOnResult passed below sets it back to
        // false.
        isLoading.value = true
        saveCoverWithPagToGallery(
            currentActivity,
            bitmap,
            pagPath,
            configs,
            configTexts,
            currentVideoPath,
            hasImageLayer,
            portraitForSave,
            CoverSaveDoneOnResult(isLoading, onFinishClick, currentActivity),
        )
    }
}
