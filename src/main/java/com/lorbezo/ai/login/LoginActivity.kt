/*
 * Drives a phone-number login screen: the user types an 11-digit number, accepts the agreement,
 * and taps the button, which asks LoginViewModel to send a code. Three view-model flows are
 * collected in lifecycleScope. sendCodeState opens LoginCodeActivity on success, or fetches a
 * slider captcha for one error code. captchaGetState shows BlockPuzzleDialog and sends the
 * encrypted drag point for checking, and captchaCheckState hands the check result back to the
 * dialog. The dialog's result retries sendCode and is kept for the next screen, while a
 * LOGIN_SUCCESS_FINISH broadcast sets isLoginCompleted so back-press and destroy stop reporting an
 * aborted login.
 */
package com.lorbezo.ai.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.PhoneLoginLayoutBinding
import com.lorbezo.ai.jsbridge.JSAuthEventManager
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.ToastUtil
import com.lorbezo.lib.captcha.model.Point
import com.lorbezo.lib.captcha.utils.AESUtil
import com.lorbezo.lib.captcha.widget.BlockPuzzleDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class LoginActivity : BaseActivity<PhoneLoginLayoutBinding>(PhoneLoginLayoutBinding::inflate) {
    private val loginViewModel by viewModels<LoginViewModel>()
    /**
     * Set only by the broadcast receiver; once true, onBackPressed and onDestroy skip the abort
     * notice.
     */
    private var isLoginCompleted = false // 标记登录是否完成

    // 接收登录成功广播
    private val loginSuccessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "LOGIN_SUCCESS_FINISH") {
                // 登录成功，标记为已完成并结束当前Activity
                isLoginCompleted = true
                finish()
            }
        }
    }
    /**
     * Lazy, so the dialog is built on first use, after the activity exists as its context.
     */
    private val blockPuzzleDialog: BlockPuzzleDialog by lazy {
        BlockPuzzleDialog(this)
    }
    /**
     * Empty until the puzzle dialog reports a result; the success branch forwards whatever it
     * holds at that moment.
     */
    var captchaVerification = ""  //验证码校验结果
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PhoneLoginLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 注册登录成功广播
        val filter = IntentFilter("LOGIN_SUCCESS_FINISH")
        // Not exported, so only the app's own broadcasts reach it; it is removed again in
        // onDestroy.
        ContextCompat.registerReceiver(this, loginSuccessReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        loginViewModel.showUserAgreementDialog(this, binding.loginAgreementTv)
        loginViewModel.showUserAgreementDialog(
            this, binding.dialogUseragreeLayout.dialogUseragreeTv
        )
        lifecycleScope.launch {
            // collectLatest cancels a still-running handler when a newer state arrives.
            loginViewModel.sendCodeState.collectLatest { uiState ->
                when (uiState) {

                    is UiState.Loading -> {

                    }

                    is UiState.Success -> {
                        LogUtil.i("LoginActivity", "登录成功")
                        // The phone is read from the field when success arrives, not captured from
                        // the request.
                        val phone = binding.phoneEt.text.toString()
                        val intent = Intent(this@LoginActivity, LoginCodeActivity::class.java)
                        intent.putExtra("phone", phone)
                        intent.putExtra("captchaVerification", captchaVerification)
                        startActivity(intent)

                    }

                    is UiState.Error -> {
                        when (uiState.code) {
                            // For this code the screen fetches a captcha instead of showing a
                            // toast; the puzzle result later retries sendCode.
                            1002000004 -> {
                                loginViewModel.getCaptcha()
                            }

                            else -> {
                                toast("登录失败，${uiState.message}")
                            }
                        }

                    }
                }
            }
        }

        lifecycleScope.launch {
            loginViewModel.captchaGetState.collectLatest { uiState ->
                when (uiState) {

                    is UiState.Loading -> {

                    }

                    is UiState.Success -> {
                        blockPuzzleDialog.show()
                        blockPuzzleDialog.setCaptchaGetData(uiState.data.data) {
                            // The dialog's value becomes x, with y fixed at 5.0; the JSON is
                            // AES-encoded with the captcha's secretKey, falling back to an empty
                            // string when repData is missing.
                            val pointJson =
                                Gson().toJson(Point(it, 5.0)).toString()
                            loginViewModel.checkCaptcha(
                                "blockPuzzle",
                                AESUtil.encode(pointJson, uiState.data.data.repData?.secretKey ?: ""),
                                uiState.data.data.repData?.token.orEmpty()

                            )
                        }
                    }

                    is UiState.Error -> {
                        toast(uiState.message)
                    }
                }
            }
        }

        lifecycleScope.launch {
            loginViewModel.captchaCheckState.collectLatest { uiState ->
                when (uiState) {

                    is UiState.Loading -> {

                    }

                    is UiState.Success -> {
                        blockPuzzleDialog.setCaptchaCheckData(uiState.data.data)
                    }

                    is UiState.Error -> {
                        // Passing null still gives the dialog a check result when the request
                        // fails.
                        blockPuzzleDialog.setCaptchaCheckData(null)
                    }
                }
            }
        }
        blockPuzzleDialog.setOnResultsListener(object : BlockPuzzleDialog.OnResultsListener {
            override fun onRefresh() {
                // A refresh fetches a new captcha, which re-enters the captchaGetState branch and
                // shows the dialog again.
                loginViewModel.getCaptcha()
            }

            override fun onResultsClick(result: String) {
                // Stored so the Success branch of sendCodeState can pass it on to
                // LoginCodeActivity.
                captchaVerification = result
                Log.e("debug", "result:$result")
                val phone = binding.phoneEt.text.toString()
                loginViewModel.sendCode(phone, captchaVerification)
            }

        })

        binding.loginCb.setOnCheckedChangeListener { _, isChecked ->
            val phoneStr = binding.phoneEt.text.toString()
            // Enabled only for a valid global number of exactly 11 characters with the agreement
            // ticked.
            binding.loginBtn.isEnabled =
                PhoneNumberUtils.isGlobalPhoneNumber(phoneStr) && phoneStr.length == 11 && isChecked
        }
        binding.loginCloseIv.setOnClickListener {
            // 用户在手机号页面关闭登录界面
            JSAuthEventManager.notifyLoginAborted("用户在手机号页面关闭登录")

            // With the "first_in" flag true, or unset since the default is true, MainActivity is
            // opened before this screen closes.
            if (MMKVUtils.getBoolean("first_in", true)) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
        binding.phoneEt.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                when {
                    // Pasting 12 digits keeps the first 11 and moves the cursor to the end;
                    // setText fires this callback again with length 11, which then runs the else
                    // branch.
                    s.length > 11 -> {
                        ToastUtil.showShortMessage(this@LoginActivity, "最多输入11位手机号", 0)
                        binding.phoneEt.setText(s.subSequence(0, 11).toString())
                        binding.phoneEt.setSelection(11)
                    }

                    else -> {
                        // The checkbox is not part of this condition; the click handler checks it
                        // and shows the agreement overlay when it is unticked.
                        binding.loginBtn.isEnabled =
                            PhoneNumberUtils.isGlobalPhoneNumber(s.toString()) && s.length == 11
                    }
                }
            }
        })

        binding.dialogUseragreeLayout.dialogAgreeBtn.setOnClickListener {
            // Ticking the box fires the loginCb listener, which re-evaluates the button.
            binding.loginCb.setChecked(true)
            binding.dialogUseragreeLayout.loginDialogCl.visibility = View.GONE

        }

        binding.loginBtn.setOnClickListener {
            if (binding.loginCb.isChecked) {
                val phone = binding.phoneEt.text.toString()
                // The first attempt sends no captcha verification.
                loginViewModel.sendCode(phone)
            } else {
                hideKeyboard()
                // The keyboard is hidden so the agreement overlay is not covered.
                binding.dialogUseragreeLayout.loginDialogCl.visibility = View.VISIBLE
            }
        }
        // Tapping the overlay itself dismisses it without ticking the agreement.
        binding.dialogUseragreeLayout.loginDialogCl.setOnClickListener {
            it.visibility = View.GONE
        }


    }

    override fun onBackPressed() {
        // 用户通过返回键取消登录
        if (!isLoginCompleted) {
            // Reported only while no success broadcast has arrived.
            JSAuthEventManager.notifyLoginAborted("用户通过返回按钮取消登录")
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // 如果Activity被销毁但登录未完成，通知登录取消
        if (!isLoginCompleted) {
            // Covers every other way out, such as the system finishing the activity, while login
            // is still incomplete.
            JSAuthEventManager.notifyLoginAborted("登录流程未完成即退出")
        }
        super.onDestroy()
        // 取消注册广播接收器
        try {
            // The try absorbs an exception if the receiver is no longer registered.
            unregisterReceiver(loginSuccessReceiver)
        } catch (e: Exception) {
            // 忽略异常
        }
    }

    companion object {
        private const val TAG = "LoginActivity"
    }

    /**
     * 隐藏键盘
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard through the phone field's window token, only while the input method
        // is active.
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(binding.phoneEt.windowToken, 0)
        }
    }
}
