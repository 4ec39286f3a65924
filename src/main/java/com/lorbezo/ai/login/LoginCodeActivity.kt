/*
 * Runs the SMS-code step of phone login: it shows the masked number, sends the typed code to log
 * in, and on resend runs a slider-puzzle captcha before a new code is sent. The ViewModel state
 * flows collected in setListeners drive the screen. A login success stores tokens and user fields,
 * picks the next screen, finishes with RESULT_OK and sends a broadcast. A passed captcha sends a
 * new code and restarts the 60-second countdown, which pauses in onPause and is rebuilt from
 * remainingTime in onResume. isLoginCompleted decides whether back and destroy report an aborted
 * login to the web side.
 */
package com.lorbezo.ai.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.lorbezo.ai.MainActivity
import com.lorbezo.ai.R
import com.lorbezo.ai.base.BaseActivity
import com.lorbezo.ai.databinding.PhoneLoginInputCodeLayoutBinding
import com.lorbezo.ai.jsbridge.JSAuthEventManager
import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.ui.mine.InterestPreferencesActivity
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.upload.UploadTaskManager
import com.lorbezo.lib.captcha.model.Point
import com.lorbezo.lib.captcha.utils.AESUtil
import com.lorbezo.lib.captcha.widget.BlockPuzzleDialog
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 登录页面
 */
class LoginCodeActivity :
    BaseActivity<PhoneLoginInputCodeLayoutBinding>(PhoneLoginInputCodeLayoutBinding::inflate) {

    private val loginViewModel: LoginViewModel by viewModels()
    /**
     * Holds the current CountDownTimer; a CountDownTimer's duration is fixed, so every start or
     * resume replaces it with a new one built from remainingTime.
     */
    private var countDownLatch: CountDownTimer? = null

    /**
     * Milliseconds left, refreshed on every tick, so a countdown paused at 42000 resumes as a new
     * 42-second timer.
     */
    private var remainingTime: Long = 60000
    /**
     * Guards start and resume so that a second timer is never started on top of a running one.
     */
    private var isCountdownRunning = false
    /**
     * Starts as the intent extra and is replaced by each passed puzzle; loginWithCode gets "" when
     * it is null.
     */
    private var captchaVerification: String? = null
    private var phoneStr: String? = null
    
    /**
     * 标志登录流程是否已成功完成
     */
    private var isLoginCompleted = false

    /**
     * Lazy, so the dialog is built the first time it is used, with this activity as its context.
     */
    private val blockPuzzleDialog by lazy { BlockPuzzleDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Both values come from the launching intent; if "phone" is missing, no click handlers are
        // set below.
        phoneStr = intent.getStringExtra("phone")
        captchaVerification = intent.getStringExtra("captchaVerification")
        phoneStr?.let {
            // Masks characters 3 to 6, so "13812345678" becomes "138****5678"; replaceRange throws
            // if the string is shorter than 7 characters.
            val displayStr = it.replaceRange(3, 7, "****")
            binding.codeTv.text = String.format(getString(R.string.send_msg_notice), displayStr)
            binding.loginBtn.setOnClickListener {
                // The button text doubles as the state. It starts as verify_login (the code was
                // sent on the phone screen) and is set again after a resend succeeds.
                if (binding.loginBtn.text.toString() == getString(R.string.verify_login)) {
                    val pwdStr = binding.pwdEt.text.toString()
                    // The typed code is sent together with the captcha verification that was last
                    // stored.
                    loginViewModel.loginWithCode(phoneStr!!, pwdStr, captchaVerification ?: "")
                }
            }

            binding.countdownTv.setOnClickListener {
                // The text equals send_ss only after onFinish, so taps during a running countdown
                // are ignored and a resend always starts with a new captcha.
                if (binding.countdownTv.text == getString(R.string.send_ss)) {
                    loginViewModel.getCaptcha()
                }
            }
        }
        // The timer is only built here; the first onResume starts it, because remainingTime is
        // 60000 at that point.
        initCountdownTimer()
    }



    /**
     * 设置监听器
     */
    override fun setListeners() {
        super.setListeners()

        binding.loginCloseIv.setOnClickListener {
            // 发送取消登录事件给前端（用户主动关闭登录页）
            JSAuthEventManager.notifyLoginAborted("用户在验证码页面关闭登录")
            finish()
        }


        lifecycleScope.launch {
            // Each collector runs in lifecycleScope until the activity is destroyed; collectLatest
            // drops unfinished handling of an older state when a newer one arrives.
            loginViewModel.loginState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {}
                    is UiState.Success -> {
                        // 保存用户信息
                        SharedPrefTokenManager.saveTokens(
                            state.data.data.accessToken,
                            state.data.data.refreshToken
                        )
                        MMKVUtils.put("user_id", state.data.data.userId)
                        MMKVUtils.put("expires_time", state.data.data.expiresTime)
                        MMKVUtils.put("first_login", state.data.data.isFirstLogin)

                        // 登录成功后，通知上传任务账号已变更
                        UploadTaskManager.onAccountChanged()

                        // The comparison with true also handles a null flag, which takes the else
                        // branch.
                        if(state.data.data.isFirstLogin==true){
                            val intent = Intent(
                                this@LoginCodeActivity,
                                InterestPreferencesActivity::class.java
                            )
                            intent.putExtra("entry_type", "login")
                            startActivity(intent)
                        }else{
                            // MainActivity is started only when "first_in" is true or was never
                            // stored; otherwise the activity just finishes.
                            if (MMKVUtils.getBoolean("first_in", true)) {
                                // 检查是否是首次进入 APP
                                val intent = Intent(
                                    this@LoginCodeActivity,
                                    MainActivity::class.java
                                )
                                startActivity(intent)
                            }
                        }
                        
                        // finish() only schedules destruction, so setting isLoginCompleted a few
                        // lines later still happens before onDestroy checks it.
                        setResult(Activity.RESULT_OK)
                        finish()
                        // An app-wide intent action, so any receiver registered for
                        // "LOGIN_SUCCESS_FINISH" can react to the finished login.
                        val intent = Intent("LOGIN_SUCCESS_FINISH")
                        sendBroadcast(intent)
                        
                        // 标记登录流程已完成
                        isLoginCompleted = true
                        
                        // 发送登录成功事件给前端
                        JSAuthEventManager.notifyLoginSuccess(this@LoginCodeActivity)
                    }

                   is UiState.Error -> {
                        toast("登录失败，${state.message}")
                    }
                }
            }
        }


        lifecycleScope.launch {
            loginViewModel.userInfoState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {}
                    is UiState.Success -> {

                    }

                    is UiState.Error -> {
                        toast(state.message)
                    }
                }
            }
        }


        lifecycleScope.launch {
            // 收集状态变化
            loginViewModel.sendCodeState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {}
                    is UiState.Success -> {
                        toast("发送成功")
                        binding.loginBtn.setText(R.string.verify_login)
                    }

                    is UiState.Error -> {
                        // This server code sends the user to a new puzzle captcha instead of
                        // showing the generic failure toast.
                        if (state.code == 1002000004) {
                            loginViewModel.getCaptcha()
                        } else {
                            toast("发送失败，请稍后重试~")
                        }
                    }
                }
            }
        }


        lifecycleScope.launch {
            loginViewModel.captchaGetState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {}
                    is UiState.Success -> {
                        blockPuzzleDialog.show()
                        // The dialog's callback value becomes the first field of a Point with 5.0
                        // as the second; its JSON is AES-encoded with the response's secretKey and
                        // checked with its token, and a missing key or token becomes "".
                        blockPuzzleDialog.setCaptchaGetData(state.data.data) {
                            val captchaData = Point(it, 5.0)
                            val pointJson = Gson().toJson(captchaData).toString()
                            loginViewModel.checkCaptcha(
                                "blockPuzzle",
                                AESUtil.encode(
                                    pointJson,
                                    state.data.data.repData?.secretKey ?: ""
                                ),
                                state.data.data.repData?.token ?: ""
                            )
                        }
                    }

                    is UiState.Error -> {
                        // 将反馈的消息显示展示
                        toast(state.message)
                    }
                }
            }
        }


        lifecycleScope.launch {
            loginViewModel.captchaCheckState.collectLatest { state ->
                when (state) {
                    is UiState.Loading -> {}
                    is UiState.Success -> {
                        // The check result is handed back to the dialog so it can react to the
                        // outcome of the puzzle.
                        blockPuzzleDialog.setCaptchaCheckData(state.data.data)
                    }

                    is UiState.Error -> {
                        // On error the dialog still gets a call, with null, so it is not left
                        // waiting for a result.
                        blockPuzzleDialog.setCaptchaCheckData(null)
                    }
                }
            }
        }


        blockPuzzleDialog.setOnResultsListener(object : BlockPuzzleDialog.OnResultsListener {

            override fun onRefresh() {
                // A refresh in the dialog fetches a whole new captcha from the server.
                loginViewModel.getCaptcha()
            }

            override fun onResultsClick(result: String) {
                captchaVerification = result
                Log.e("dev_user", "result:${result}")
                // A passed puzzle sends the SMS code and resets the countdown to 60 seconds;
                // startCountdown ignores the call if a timer is still running.
                loginViewModel.sendCode(phoneStr!!, captchaVerification!!)
                remainingTime = 60000
                startCountdown()
            }
        })
    }


    // 初始化倒计时
    private fun initCountdownTimer() {
        countDownLatch = object : CountDownTimer(remainingTime, 1000) {
            // Ticks every 1000 ms; the label shows whole seconds, so 59999 ms displays as 59.
            override fun onTick(millisUntilFinished: Long) {
                remainingTime = millisUntilFinished
                binding.countdownTv.text =
                    getString(R.string.send_msg_again, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                // Clears the typed code and restores the send_ss label, which turns on the resend
                // tap handler.
                binding.pwdEt.setText("")
                binding.countdownTv.text = getString(R.string.send_ss)
                isCountdownRunning = false
            }
        }
    }

    // 开始倒计时
    private fun startCountdown() {
        if (!isCountdownRunning) {
            initCountdownTimer()
            countDownLatch?.start()
            isCountdownRunning = true
        }
    }

    // 暂停倒计时
    private fun pauseCountdown() {
        if (isCountdownRunning) {
            // Cancelling keeps remainingTime at the last tick value, which resumeCountdown later
            // starts from.
            countDownLatch?.cancel()
            isCountdownRunning = false
        }
    }

    // 恢复倒计时
    private fun resumeCountdown() {
        // Resumes only with more than one second left; at 800 ms, for example, no new timer is
        // started.
        if (!isCountdownRunning && remainingTime > 1000) {  // 至少还有一秒才恢复
            initCountdownTimer()
            countDownLatch?.start()
            isCountdownRunning = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Also serves as the first start of the countdown when the screen opens.
        resumeCountdown()
    }

    override fun onPause() {
        super.onPause()
        pauseCountdown()
    }
    
    /**
     * 处理返回按钮（用户主动取消登录）
     */
    override fun onBackPressed() {
        // Back reports an abort only before a successful login, so a finished login is not
        // reported as cancelled.
        if (!isLoginCompleted) {
            // 用户在登录完成前返回，认为是取消登录
            JSAuthEventManager.notifyLoginAborted("用户在验证码页面通过返回按钮取消登录")
        }
        super.onBackPressed()
    }
    
    override fun onDestroy() {
        // 如果登录流程未正常完成，且页面被销毁（可能是用户返回/关闭应用）
        // 发送取消登录事件
        if (!isLoginCompleted) {
            // Runs on every destroy without a completed login, including after the close button,
            // which has already sent its own abort message.
            JSAuthEventManager.notifyLoginAborted("验证码登录流程未完成即退出")
        }
        
        try {
            // Cancelling stops onTick and onFinish from updating the binding after the activity is
            // gone; any exception here is ignored.
            countDownLatch?.cancel()
        } catch (e: Exception) {
            // 忽略异常
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LoginCodeActivity"
    }
}
