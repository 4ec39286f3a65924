/*
 * Holds the login screen's state. Each network step (fetching the slider captcha, checking it,
 * sending the SMS code and logging in) launches in viewModelScope and passes its request plus a
 * matching MutableStateFlow to LoginRepository. The UI follows the results by collecting those
 * public flows. Nothing here enforces the order of calls; the caller supplies the captcha
 * verification and SMS code to the later calls. It also builds the clickable agreement text for
 * the login page.
 */
package com.lorbezo.ai.login

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorbezo.ai.bean.LoginToken
import com.lorbezo.ai.bean.Person
import com.lorbezo.ai.bean.ResultBean
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.network.UiState
import com.lorbezo.ai.util.IntentUtil
import com.lorbezo.lib.captcha.model.CaptchaCheckIt
import com.lorbezo.lib.captcha.model.CaptchaCheckOt
import com.lorbezo.lib.captcha.model.CaptchaGetIt
import com.lorbezo.lib.captcha.model.CaptchaGetOt
import com.lorbezo.lib.captcha.model.Input
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created once per ViewModel, so every request goes through this one instance.
     */
    private val repo = LoginRepository()

    // StateFlow 承载登录结果
    val loginState = MutableStateFlow<UiState<ResultBean<LoginToken>>>(UiState.Loading)

    // 验证码 StateFlow
    val sendCodeState = MutableStateFlow<UiState<ResultBean<Boolean>>>(UiState.Loading)
    /**
     * Every flow starts as UiState.Loading, so a collector sees Loading before any request
     * finishes, even if none has been launched.
     */
    val captchaGetState = MutableStateFlow<UiState<ResultBean<Input<CaptchaGetIt>>>>(UiState.Loading)
    val captchaCheckState = MutableStateFlow<UiState<ResultBean<Input<CaptchaCheckIt>>>>(UiState.Loading)
    val userInfoState = MutableStateFlow<UiState<ResultBean<User?>>>(UiState.Loading)

    fun getCaptcha() {
        // Coroutines in viewModelScope are cancelled when the ViewModel is cleared, so an
        // in-flight request stops with the screen.
        viewModelScope.launch {
            // Always asks for the slider-puzzle captcha, using its fixed type name.
            repo.getCaptcha(CaptchaGetOt("blockPuzzle"), captchaGetState)
        }
    }

    fun checkCaptcha(captchaType: String, pointJson: String, token: String) {
        viewModelScope.launch {
            repo.checkCaptcha(CaptchaCheckOt(captchaType, pointJson, token), captchaCheckState)
        }
    }

    fun sendCode(phoneNum: String, captchaVerification: String = "") {
        viewModelScope.launch {
            repo.sendSmsCode(Person(phoneNum, captchaVerification), sendCodeState)
        }
    }

    fun loginWithCode(phoneNum: String, code: String, captchaVerification: String) {
        viewModelScope.launch {
            repo.phoneLogin(Person(phoneNum, captchaVerification, null, code), loginState)
        }

    }

    fun showUserAgreementDialog(context: Context, textView: TextView) {
        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtil.startToWebIntent(context, "http://company.example/app/agreement_user.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                // super applies the paint's link color and underline, and the next two lines
                // override both.
                super.updateDrawState(ds)
                ds.color = context.getColor(android.R.color.holo_purple)
                ds.isUnderlineText = false
            }
        }
        val spannableString = SpannableString("用户协议和隐私政策");
        // Indexes 0 to 4 cover the first four characters (用户协议); index 4 is 和, which stays plain
        // text.
        spannableString.setSpan(termsSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        val policySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtil.startToWebIntent(context, "http://company.example/app/privacy-policy.html")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = context.getColor(android.R.color.holo_purple)
                ds.isUnderlineText = false
            }
        }
        // Indexes 5 to 9 cover the last four characters (隐私政策); the end index is exclusive, and
        // the string has 9 characters.
        spannableString.setSpan(policySpan, 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.text = spannableString;
        // Without LinkMovementMethod, the TextView does not pass touches to ClickableSpan.onClick.
        textView.movementMethod = LinkMovementMethod.getInstance();
        // Removes the background highlight drawn behind a span while it is pressed.
        textView.highlightColor = Color.TRANSPARENT;
    }

}
