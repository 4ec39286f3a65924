/*
 * Shared activity base that wraps the activity-result and permission launchers behind replaceable
 * callbacks, optionally sets FLAG_SECURE, and checks for app updates on resume. A check that gets
 * a success code marks the whole process as checked and saves the download URL. It then shows an
 * UpdateDialog, either forced or as a normal popup; the normal popup is limited by a flag stored
 * on MyApp. When a fragment result arrives under "request_key" with request_update true,
 * AppUpdater is asked to update from the market or from the saved URL.
 */
package com.lorbezo.ai.base

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.bean.CheckUpdate
import com.lorbezo.ai.bean.User
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.ui.dialog.UpdateDialog
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.ToastUtil
import kotlinx.coroutines.launch
import unnamed.AppUpdater

abstract class BaseAppCompatActivity : AppCompatActivity() {

    /**
     * Only one pending callback is kept, and each startActivityForResult call replaces it, so
     * overlapping launches deliver results to the latest caller.
     */
    var activityResultCallback: ((Intent?) -> Unit)? = null

    /**
     * All launchers are registered while the object is constructed, which the activity result API
     * requires to happen before the activity is started.
     */
    val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            activityResultCallback?.invoke(result.data)
        }

    /**
     * The default is a no-op, so a permission result that arrives with no callback set is ignored.
     */
    var permissionResultCallback: (Boolean) -> Unit = { _ -> }

    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            permissionResultCallback(isGranted) // 回调传递结果
        }

    private var multiplePermissionsResultCallback: (Map<String, Boolean>) -> Unit = { _ -> }

    private val requestMultiplePermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsResult ->
            multiplePermissionsResultCallback(permissionsResult)
        }

    /**
     * Written by the update check and by showAppUpdateDialog, and read when the dialog requests an
     * update; it stays empty until one of them sets it.
     */
    private var latestDownloadUrl: String = ""
    /**
     * A per-instance guard against launching a second check while one coroutine is still running.
     */
    private var isCheckingUpdate: Boolean = false

    protected val app: MyApp
        get() = application as MyApp

    /**
     * Kept on MyApp rather than here, so every activity in the process sees the same value.
     */
    private var hasShowUpdateDialogForNormalUpdate: Boolean
        get() = app.hasShowUpdateDialogForNormalUpdate
        set(value) {
            app.hasShowUpdateDialogForNormalUpdate = value
        }

    /**
     * 判断用户是否禁止截屏/录屏。
     * 条件：用户信息存在，且 disableScreenshot 为 true。
     */
    protected fun isScreenCaptureDisabledByUser(): Boolean {
        // A blank stored value, or any failure while parsing it, counts as screen capture not
        // disabled.
        val userInfo = MMKVUtils.getString("user_info", "") ?: ""
        if (userInfo.isBlank()) return false
        return try {
            val user = Gson().fromJson(userInfo, User::class.java)
            // The ?. covers fromJson returning null, for example when the stored JSON is the
            // literal null.
            user?.disableScreenshot == true
        } catch (_: Throwable) {
            false
        }
    }

    protected fun applyScreenCaptureSecure() {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    companion object {
        /**
         * Held in the companion, so it is shared by every activity in the process; once set, no
         * later resume starts a check.
         */
        @Volatile
        private var hasCheckedUpdateInProcess: Boolean = false

        private const val UPDATE_DIALOG_TAG: String = "update"
    }

    /**
     * 是否在本Activity中启用自动更新检查（默认启用）。
     * 某些全局或公开页面可重写返回false以跳过。
     */
    protected open fun enableAutoUpdateCheck(): Boolean = true

    /**
     * 可由子类重写以返回是否在本界面启用防截屏。
     * 默认返回false。
     */
    protected open fun shouldSecureScreenCapture(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Decided once, at creation; FLAG_SECURE blocks screenshots and keeps the window out of
        // screen recordings.
        if (shouldSecureScreenCapture()) {
            applyScreenCaptureSecure()
        }
        // Registered on every creation, so a recreated activity still gets the result. Only a
        // bundle with request_update true starts an update, using latestDownloadUrl.
        supportFragmentManager.setFragmentResultListener("request_key", this) { key, bundle ->
            if (key == "request_key" && bundle.getBoolean("request_update", false)) {
                try {
                    val dest = AppUpdater(application).updateFromMarketOrDownload(latestDownloadUrl)
                    // APK_DOWNLOAD and UNAVAILABLE each get a toast; any other destination shows
                    // no message here.
                    when (dest) {
                        AppUpdater.UpdateDestination.APK_DOWNLOAD -> {
                            toast("正在下载安装包，请稍等~")
                        }
                        AppUpdater.UpdateDestination.UNAVAILABLE -> {
                            toast("暂无可用的更新方式，请稍后重试")
                        }
                        else -> {}
                    }
                } catch (e: Exception) {
                    // Any exception from AppUpdater is logged and reported with a toast instead of
                    // escaping the listener.
                    LogUtil.e("Update", e)
                    toast("更新失败，请稍后重试")
                }
            }
        }
    }

    fun toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        ToastUtil.showShortMessage(this, message, duration)
    }

    // 启动新Activity的封装
    inline fun <reified T> startActivity(config: Intent.() -> Unit) {
        // The reified T lets callers name the target as a type argument, and config fills in the
        // Intent, such as extras, before it starts.
        val intent = Intent(this, T::class.java).apply(config)
        startActivity(intent)
    }

    inline fun <reified T> startActivityForResult(
        crossinline config: Intent.() -> Unit,
        noinline callback: (Intent?) -> Unit
    ) {
        // The callback is set before launching, so the result of this launch reaches this caller
        // unless another launch replaces it first.
        activityResultCallback = { callback(it) }
        val intent = Intent(this, T::class.java).apply(config)
        activityResultLauncher.launch(intent)
    }

    /**
     * 请求所需权限
     * @param permission 权限名称
     * @param callback 权限请求结果回调
     */
    fun requestPermission(permission: String, callback: (Boolean) -> Unit = {}) {
        permissionResultCallback = callback // 设置当前回调
        requestPermissionLauncher.launch(permission) // 请求权限
    }


    fun requestMultiplePermissions(permissions: Array<String>, callback: (Map<String, Boolean>) -> Unit) {
        // 回调提供每个权限请求的结果
        multiplePermissionsResultCallback = callback

        requestMultiplePermissionsLauncher.launch(permissions.toList().toTypedArray())
    }

    /**
     * 检查是否拥有所需权限
     * @param permission 权限名称
     * @return 如果有权限返回 true，否则返回 false
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 封装更新弹窗：强制或直接提示更新
     */
    fun showAppUpdateDialog(downloadUrl: String, forceUpdate: Boolean, updateDesc: String) {
        // Once the activity is finishing or destroyed, nothing is saved and no dialog is shown.
        if (isFinishing || isDestroyed) return
        latestDownloadUrl = downloadUrl
        // The URL is saved before this duplicate check, so a repeat call while a dialog is open
        // still updates what that dialog will download.
        val exists = supportFragmentManager.findFragmentByTag(UPDATE_DIALOG_TAG) != null
        if (exists) return
        UpdateDialog.newInstance(forceUpdate, updateDesc).show(supportFragmentManager, UPDATE_DIALOG_TAG)
    }

    /**
     * 统一更新检查入口：在 onResume 自动触发。
     */
    override fun onResume() {
        super.onResume()
        // Subclasses that return false skip the check. Otherwise it runs on every resume, held
        // back only by the guards in checkAppUpdateIfNeeded.
        if (!enableAutoUpdateCheck()) return
        checkAppUpdateIfNeeded()
    }

    /**
     * 检查更新；检查进行中时不重复发起，普通更新弹窗只弹出一次。
     */
    protected fun checkAppUpdateIfNeeded() {
        // The process-wide flag stops all checks after one success; the instance flag stops a
        // second launch from this activity while one is pending.
        if (hasCheckedUpdateInProcess) return
        if (isCheckingUpdate) return
        isCheckingUpdate = true
        lifecycleScope.launch {
            try {
                val service = NetworkClient.createService(com.lorbezo.ai.mine.MineService::class.java)
                // The version name falls back to empty when it is null, and to "unknown" when the
                // package lookup throws.
                val currentVersion = try {
                    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                } catch (_: Exception) {
                    "unknown"
                }
                val bean = service.checkUpdate(CheckUpdate("android", currentVersion, 0))
                // Only code 0 sets the process flag, so a non-zero code or an exception leaves it
                // clear and a later resume retries.
                if (bean.code == 0) {
                    hasCheckedUpdateInProcess = true
                    val data = bean.data
                    if (data.canUpdate == 1) {
                        latestDownloadUrl = data.downloadUrl
                        val remark = data.remark ?: ""
                        // A forced update wins. For example, canUpdate 1, needUpdate 0, showPopup
                        // 1 and the flag false give a normal dialog, and the flag is then set.
                        when {
                            data.needUpdate == 1 -> {
                                showAppUpdateDialog(data.downloadUrl, true, remark)
                            }
                            data.showPopup == 1 && !hasShowUpdateDialogForNormalUpdate -> {
                                showAppUpdateDialog(data.downloadUrl, false, remark)
                                // This mirrors showAppUpdateDialog's early return, so the flag is
                                // not set for a dialog that was never shown.
                                if (!isFinishing && !isDestroyed) {
                                    hasShowUpdateDialogForNormalUpdate = true
                                }
                            }
                            else -> { /* no-op */ }
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("UpdateCheck", e)
            } finally {
                // Cleared in finally, so an exception or the coroutine's cancellation never leaves
                // this activity stuck believing a check is in progress.
                isCheckingUpdate = false
            }
        }
    }
}
