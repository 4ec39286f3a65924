/*
 * A bottom sheet lets the user take a photo or pick one from the system gallery, then returns a
 * square-cropped image path to the host through the Fragment Result API. Each button checks its
 * permission with XXPermissions, asks for it only if it is missing, and then opens
 * PictureSelector. The chosen media goes to handlePickedMedia, which picks a usable path, crops it
 * to a 256 square on the IO dispatcher, sends the result and closes the sheet. The result arrives
 * under the request key "BOTTOM_SHEET_RESULT" with a selection code, "1" for camera and "2" for
 * gallery, plus the image path.
 */
package com.lorbezo.ai.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lorbezo.ai.R
import com.lorbezo.ai.util.ImageCompressManager
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BottomImagePickerDialog : BottomSheetDialogFragment() {

    companion object {
        /**
         * Public so that result listeners can read the path; the selection key appears only as a
         * literal inside sendResult.
         */
        const val IMAGE_PATH_KEY = "IMAGE_PATH"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_bottom_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe calls mean a layout without one of these buttons simply leaves that action
        // unbound.
        view.findViewById<View>(R.id.btn_take_photo)?.setOnClickListener {
            requestPermissionAndOpenCamera()
        }
        view.findViewById<View>(R.id.btn_gallery)?.setOnClickListener {
            requestPermissionAndOpenGallery()
        }
        view.findViewById<View>(R.id.btn_cancel)?.setOnClickListener { dismiss() }
    }

    /**
     * The bundle goes through the parent fragment manager, so the host must register a listener
     * there under the same request key to receive it.
     */
    private fun sendResult(selection: String, imagePath: String) {
        setFragmentResult(
            "BOTTOM_SHEET_RESULT",
            bundleOf("SELECTION_KEY" to selection, IMAGE_PATH_KEY to imagePath)
        )
    }

    private fun requestPermissionAndOpenCamera() {
        // If the fragment is no longer attached, there is no activity to request permissions from,
        // so nothing happens.
        val host = activity ?: return
        if (XXPermissions.isGrantedPermissions(host, listOf(PermissionLists.getCameraPermission()))) {
            openCamera()
            return
        }
        XXPermissions.with(host)
            .permission(PermissionLists.getCameraPermission())
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request(object : OnPermissionCallback {
                override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
                    // Any denial ends the flow quietly: the sheet stays open and no result is
                    // sent.
                    if (deniedList.isNotEmpty()) return
                    openCamera()
                }
            })
    }

    private fun requestPermissionAndOpenGallery() {
        val host = activity ?: return
        if (XXPermissions.isGrantedPermissions(host, listOf(PermissionLists.getReadMediaImagesPermission()))) {
            openSystemGallery()
            return
        }
        XXPermissions.with(host)
            .permission(PermissionLists.getReadMediaImagesPermission())
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request(object : OnPermissionCallback {
                override fun onResult(grantedList: List<IPermission>, deniedList: List<IPermission>) {
                    if (deniedList.isNotEmpty()) return
                    openSystemGallery()
                }
            })
    }

    private fun openCamera() {
        PictureSelector.create(this)
            .openCamera(SelectMimeType.ofImage())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    handlePickedMedia("1", result)
                }

                // Cancelling the camera leaves the sheet open so the user can choose again.
                override fun onCancel() = Unit
            })
    }

    private fun openSystemGallery() {
        PictureSelector.create(this)
            .openSystemGallery(SelectMimeType.ofImage())
            .forSystemResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    handlePickedMedia("2", result)
                }

                override fun onCancel() = Unit
            })
    }

    private fun handlePickedMedia(selection: String, result: ArrayList<LocalMedia>) {
        // Only the first item is used; an empty result returns without sending anything.
        val media = result.firstOrNull() ?: return
        // Paths are preferred in this order: the compressed path (only when the compressed flag is
        // set), then the real path, then the raw path. If all are null or empty, nothing is sent.
        val imagePath = when {
            media.isCompressed && !media.compressPath.isNullOrEmpty() -> media.compressPath
            !media.realPath.isNullOrEmpty() -> media.realPath
            !media.path.isNullOrEmpty() -> media.path
            else -> null
        } ?: return
        // Because the coroutine is tied to the view lifecycle, destroying the view before the crop
        // finishes cancels it and no result is delivered.
        viewLifecycleOwner.lifecycleScope.launch {
            val squareFile = withContext(Dispatchers.IO) {
                ImageCompressManager.centerCropSquare256(requireContext(), imagePath)
            }
            // If the crop returns null, the original uncropped path is sent instead, so the
            // receiver cannot assume a square image.
            val finalPath = squareFile?.absolutePath ?: imagePath
            sendResult(selection, finalPath)
            // The sheet is dismissed only after the result has been set, so the listener receives
            // it while the sheet closes.
            dismiss()
        }
    }
}
