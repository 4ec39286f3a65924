/*
 * Lets the user edit a nickname and avatar, then saves both through SettingViewModel. Starting
 * values come from the launching intent. The bottom sheet returns either a ready image path or a
 * camera/gallery choice; a choice triggers a permission request, then PictureSelector with Luban
 * compression, and the picked path lands in filePath. On confirm, a non-empty filePath is uploaded
 * first, and the upload-success handler then calls updateUserInfo with the returned URL; otherwise
 * updateUserInfo runs at once with the current avatar. A successful update closes the screen.
 */
package com.lorbezo.ai.ui.mine

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.ActMineInformationBinding
import com.lorbezo.ai.mine.SettingViewModel
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.dialog.BottomImagePickerDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.permission.PermissionDescription
import com.lorbezo.ai.util.permission.PermissionInterceptor
import kotlinx.coroutines.launch
import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener
import java.io.File

class ActMineInformation : BaseActivity<ActMineInformationBinding>(ActMineInformationBinding::inflate) {
    private val settingViewModel: SettingViewModel by viewModels()
    /**
     * Assigned only in initialize, so initialize must have run before tvAdd is clicked, or show()
     * would hit an uninitialized lateinit.
     */
    private lateinit var bottomSheetDialog: BottomImagePickerDialog

    /**
     * Remote avatar value sent with the profile update: the intent's URL at start, replaced by the
     * server's response after an upload, and "" if neither exists.
     */
    private var avatar = ""
    /**
     * Local path of a newly picked image; being non-empty is what makes checkData upload before
     * updating.
     */
    private var filePath = ""

    override fun initialize() {
        bottomSheetDialog = BottomImagePickerDialog()

        // When an extra is missing or empty, the field keeps its default and avatar stays "", so
        // an unchanged profile is sent back with an empty avatar.
        val nickName = intent.getStringExtra("nickname")
        if (!nickName.isNullOrEmpty()){
            binding.etInputNickname.setText(nickName)
        }

        val avatarUrl = intent.getStringExtra("avatar")
        if (!avatarUrl.isNullOrEmpty()){
            avatar = avatarUrl
            Glide.with(binding.ivPhoto).load(avatarUrl).into(binding.ivPhoto)
        }
    }

    /**
     * 观察数据
     */
    override fun observeData() {
        // Each collect suspends for as long as the flow stays active, so the two flows get
        // separate launches; in one coroutine the second collect might never start.
        lifecycleScope.launch {
            settingViewModel.updateUserState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        toast("修改成功！")
                        finish()
                    }

                    is UiState.Error -> {
                        toast(state.message)
                    }

                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            settingViewModel.uploadFileState.collect { state ->
                when (state) {
                    is UiState.Success -> {
                        // Overwrites the starting URL with the uploaded one, so the update below
                        // sends the new avatar together with the nickname as it reads at this
                        // moment, not when confirm was pressed.
                        avatar = state.data.data
                        settingViewModel.updateUserInfo(binding.etInputNickname.text.toString(), avatar)
                    }

                    is UiState.Error -> {
                        toast(state.message)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * 检查数据
     */
    private fun checkData() {
        // Only emptiness is checked, so a nickname made only of spaces passes.
        if (binding.etInputNickname.text.toString().isNotEmpty()) {
            if (filePath.isNotEmpty()){
                // Upload comes first; the profile update continues in the uploadFileState
                // collector once the upload succeeds.
                settingViewModel.uploadFile(application, Uri.parse(filePath))
            } else {
                settingViewModel.updateUserInfo(binding.etInputNickname.text.toString(), avatar)
            }
        } else {
            toast("昵称不能为空！")
        }
    }

    /** 注册事件监听 */
    override fun setListeners() {
        binding.layoutTitle.ivBack.setOnClickListener {
            finish()
        }
        binding.btnCancel.setOnClickListener {
            finish()
        }
        binding.btnConfirm.setOnClickListener {
            checkData()
        }
        binding.tvAdd.setOnClickListener {
            bottomSheetDialog.show(supportFragmentManager, "bottom_sheet")
        }

        binding.etInputNickname.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Keeps the nickname to 12 characters. Pasting 15 characters resets the text to the
            // first 12; setText fires this callback again with length 12, which shows "12/12".
            // setSelection(12) then puts the cursor at the end.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.length > 12){
                        binding.etInputNickname.setText(s.subSequence(0, 12))
                        binding.etInputNickname.setSelection(12)
                    } else {
                        binding.tvLimit.text = "${s.length}/12"
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        // 设置结果监听器
        supportFragmentManager.setFragmentResultListener("BOTTOM_SHEET_RESULT", this) { requestKey, bundle ->
            if (requestKey == "BOTTOM_SHEET_RESULT") {
                val result = bundle.getString("IMAGE_PATH")
                // An empty or missing IMAGE_PATH means the sheet sent a source choice instead of
                // an image.
                if (result.isNullOrEmpty()) {
                    val selection = bundle.getString("SELECTION_KEY")

                    if (selection != null) {
                        // Only "1" and "2" are handled; a null or any other value does nothing.
                        when (selection) {
                            "1" -> { //拍照
                                XXPermissions.with(this)
                                    .permission(PermissionLists.getCameraPermission())
                                    .interceptor(PermissionInterceptor())
                                    .description(PermissionDescription())
                                    .request(object : OnPermissionCallback {
                                        override fun onResult(granted: MutableList<IPermission>, denied: MutableList<IPermission>) {
                                            // If any requested permission is denied, the flow
                                            // stops without a message.
                                            if (denied.isNotEmpty()) return
                                            openCamera()
                                        }
                                    })
                            }

                            "2" -> { //从相册中选择
                                XXPermissions.with(this)
                                    .permission(PermissionLists.getReadMediaImagesPermission())
                                    .interceptor(PermissionInterceptor())
                                    .description(PermissionDescription())
                                    .request(object : OnPermissionCallback {
                                        override fun onResult(granted: MutableList<IPermission>, denied: MutableList<IPermission>) {
                                            if (denied.isNotEmpty()) return
                                            openSystemGallery()
                                        }
                                    })
                            }
                        }
                    }
                } else {
                    // A path from the dialog is treated like a picker result: it is previewed and
                    // uploaded on confirm.
                    filePath = result
                    Glide.with(this).load(filePath).into(binding.ivPhoto)
                }
            }
        }
    }

    /**
     * 打开相机
     */
    private fun openCamera() {
        // With ignoreBy(100), Luban skips compressing images under 100 KB; its callback fills the
        // result's compressPath with the output file.
        PictureSelector.create(this).openCamera(SelectMimeType.ofImage())
            .setCompressEngine(CompressFileEngine { context, source, call ->
                Luban.with(context)
                    .load(source).ignoreBy(100)
                    .setCompressListener(object : OnNewCompressListener {
                        override fun onStart() {
                            // 压缩开始前调用，可以在方法内启动loading UI
                            LogUtil.e("开始压缩")
                        }

                        override fun onSuccess(source: String?, compressFile: File?) {
                            // 压缩成功后调用，返回压缩后的图片文件
                            LogUtil.e("压缩成功")
                            compressFile?.let {
                                // Returns the compressed file's absolute path to PictureSelector,
                                // which later shows up as compressPath in onResult.
                                call?.onCallback(source, it.absolutePath)
                            }
                        }

                        override fun onError(source: String?, e: Throwable?) {
                            // 当压缩开始或压缩过程中出现异常时会调用
                            LogUtil.e("压缩失败")
                            // Reports no compressed file, so compressPath stays null and onResult
                            // falls back to availablePath.
                            call?.onCallback(source, null)
                        }
                    }).launch()
            })
            .forResult(object: OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Only the first selected item is used, and its compressed path is taken
                    // rather than the original when compression produced one.
                    filePath = result[0].compressPath ?: result[0].availablePath ?: ""
                    Glide.with(this@ActMineInformation).load(filePath).into(binding.ivPhoto)
                }

                // Cancelling leaves filePath and the preview as they were.
                override fun onCancel() {

                }
            })
    }

    /**
     * 打开系统相册
     */
    private fun openSystemGallery() {
        // Same flow as openCamera, but it uses the system picker and forSystemResult; compression
        // and path handling are the same.
        PictureSelector.create(this).openSystemGallery(SelectMimeType.ofImage())
            .setCompressEngine(CompressFileEngine { context, source, call ->
                Luban.with(context)
                    .load(source).ignoreBy(100)
                    .setCompressListener(object : OnNewCompressListener {
                        override fun onStart() {
                            // 压缩开始前调用，可以在方法内启动loading UI
                            LogUtil.e("开始压缩")
                        }

                        override fun onSuccess(source: String?, compressFile: File?) {
                            // 压缩成功后调用，返回压缩后的图片文件
                            LogUtil.e("压缩成功")
                            compressFile?.let {
                                call?.onCallback(source, it.absolutePath)
                            }
                        }

                        override fun onError(source: String?, e: Throwable?) {
                            // 当压缩开始或压缩过程中出现异常时会调用
                            LogUtil.e("压缩失败")
                            call?.onCallback(source, null)
                        }
                    }).launch()
            })
            .forSystemResult(object: OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // As with the camera, only the first item's compressed path is kept for
                    // upload when compression produced one.
                    filePath = result[0].compressPath ?: result[0].availablePath ?: ""
                    Glide.with(this@ActMineInformation).load(filePath).into(binding.ivPhoto)
                }

                override fun onCancel() {

                }
            })
    }
}
