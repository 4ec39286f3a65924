/*
 * Runs one slider-puzzle round between the caller and DragImageView. On release, the slider's x
 * becomes pointJson, the spinner shows, and the caller's onDrag sends the check. A failed check
 * shows the failure, then asks the listener for a new puzzle through onRefresh, which should lead
 * back to setCaptchaGetData.
 */
package com.lorbezo.lib.captcha.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.lorbezo.lib.captcha.R
import com.lorbezo.lib.captcha.databinding.DialogBlockPuzzleBinding
import com.lorbezo.lib.captcha.model.CaptchaCheckIt
import com.lorbezo.lib.captcha.model.CaptchaGetIt
import com.lorbezo.lib.captcha.model.Input
import com.lorbezo.lib.captcha.model.Point
import com.lorbezo.lib.captcha.utils.AESUtil

/**
 * 滑块拼图验证码弹窗。请求由调用方完成：setCaptchaGetData 传入获取到的验证码并接收松手时的横坐标，
 * setCaptchaCheckData 传入校验结果（失败传 null）。校验通过后把 AES(token---坐标JSON) 作为
 * captchaVerification 交给 OnResultsListener.onResultsClick。
 */
class BlockPuzzleDialog(context: Context) : Dialog(context, R.style.dialog) {

    private val binding = DialogBlockPuzzleBinding.inflate(LayoutInflater.from(context))
    private val handler = Handler(Looper.getMainLooper())

    private var token = ""
    private var secretKey = ""
    /** 本次拖动的坐标 JSON（未加密），与调用方加密校验的内容一致。 */
    private var pointJson = ""
    private var onDrag: ((Double) -> Unit)? = null
    private var onResultsListener: OnResultsListener? = null

    init {
        setContentView(binding.root)
        setCanceledOnTouchOutside(false)
        binding.tvDelete.setOnClickListener { dismiss() }
        binding.tvRefresh.setOnClickListener { refresh() }
        binding.dragView.onRefreshClick = { refresh() }
        binding.dragView.setDragListenner(object : DragImageView.DragListenner {
            override fun onDrag(position: Double) {
                // A release at 131.5 gives {"x":131.5,"y":5.0}. It stays unencrypted here and is
                // encrypted only after a passing check.
                pointJson = Gson().toJson(Point(position, 5.0))
                binding.rlPb.visibility = View.VISIBLE
                onDrag?.invoke(position)
            }
        })
    }

    override fun show() {
        super.show()
        // The window is sized after super.show on every show; on a screen 1080 px wide it becomes
        // 950 px wide.
        val width = (context.resources.displayMetrics.widthPixels * WIDTH_RATIO).toInt()
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun dismiss() {
        // Drops any pending delayed dismiss or refresh so that neither runs after the dialog
        // closes.
        handler.removeCallbacksAndMessages(null)
        super.dismiss()
    }

    fun setOnResultsListener(listener: OnResultsListener) {
        onResultsListener = listener
    }

    /**
     * 显示新的验证码；拖动松手时以拼图块横坐标（底图像素）回调 onDrag。
     */
    fun setCaptchaGetData(data: Input<CaptchaGetIt>, onDrag: (Double) -> Unit) {
        this.onDrag = onDrag
        // Hides the spinner shown by refresh or by a drag.
        binding.rlPb.visibility = View.GONE
        val repData = data.repData
        val cover = decodeBitmap(repData?.originalImageBase64)
        val block = decodeBitmap(repData?.jigsawImageBase64)
        // A bad code, missing data or an image that fails to decode disables the slider and shows
        // its refresh prompt. Clearing token and secretKey keeps a later check from using the
        // previous puzzle's values.
        if (data.repCode == Input.REP_CODE_SUCCESS && repData != null && cover != null && block != null) {
            token = repData.token.orEmpty()
            secretKey = repData.secretKey.orEmpty()
            binding.dragView.setUp(cover, block)
            // Re-enables the slider, which a release, ok and fail all leave disabled.
            binding.dragView.setSBUnMove(true)
        } else {
            token = ""
            secretKey = ""
            binding.dragView.setSBUnMove(false)
        }
    }

    /**
     * 校验结果：通过则回调 captchaVerification 并稍后关闭，失败则稍后换一张。
     */
    fun setCaptchaCheckData(data: Input<CaptchaCheckIt>?) {
        binding.rlPb.visibility = View.GONE
        if (data != null && data.repCode == Input.REP_CODE_SUCCESS) {
            binding.dragView.ok()
            // For example, token abc with the point above encrypts the text
            // abc---{"x":131.5,"y":5.0}.
            val captchaVerification = AESUtil.encode("$token---$pointJson", secretKey)
            // The listener is called at once; closing waits RESULT_SHOW_TIME so the success tip
            // and flash stay visible.
            handler.postDelayed({ dismiss() }, RESULT_SHOW_TIME)
            onResultsListener?.onResultsClick(captchaVerification)
        } else {
            binding.dragView.fail()
            handler.postDelayed({ if (isShowing) refresh() }, RESULT_SHOW_TIME)
        }
    }

    private fun refresh() {
        binding.rlPb.visibility = View.VISIBLE
        onResultsListener?.onRefresh()
    }

    private fun decodeBitmap(base64: String?): Bitmap? {
        if (base64.isNullOrEmpty()) return null
        return try {
            // 兼容带 "data:image/png;base64," 前缀的数据
            val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
            // Returns null for bytes that are not an image; malformed Base64 throws
            // IllegalArgumentException, which is caught below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    interface OnResultsListener {
        /** 需要换一张验证码。 */
        fun onRefresh()

        /** 验证通过，result 为 captchaVerification。 */
        fun onResultsClick(result: String)
    }

    companion object {
        private const val WIDTH_RATIO = 0.88f
        private const val RESULT_SHOW_TIME = 1000L
    }
}
