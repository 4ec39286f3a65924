/*
 * Sends the user to an app update, choosing in order the ZHUOYITONG launcher, a vendor app market,
 * or a direct APK download. updateFromMarketOrDownload drives the choice: each route builds a list
 * of candidate intents and stops at the first one that an activity can resolve and start. The
 * download route hands the file to the system DownloadManager, then polls its status on the main
 * thread and starts the package installer once the download succeeds. downloadId and
 * currentApkFile are the state shared by the download, polling, cancel and install steps.
 */
package unnamed

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File

/**
 * The context is also used to start activities, which is why every intent built here carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
class AppUpdater(private val context: Context) {
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Tied to the main looper, so every status poll and the install it triggers run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no download is enqueued, and each poll reads the current value, so polling follows
     * the latest enqueued download.
     */
    private var downloadId: Long = -1L
    private var statusChecker: Runnable? = null

    /**
     * Each entry in schemes turns a package name into a URI string, and these are tried in list
     * order against the market's own package.
     */
    private data class AppMarket(val packageName: String, val schemes: List<(String) -> String>)
    /**
     * Reports which route updateFromMarketOrDownload took, and UNAVAILABLE when every route
     * failed.
     */
    enum class UpdateDestination {
        ZHUOYITONG,
        APP_MARKET,
        APK_DOWNLOAD,
        UNAVAILABLE
    }

    private val appMarkets = listOf(
        AppMarket(
            MARKET_XIAOMI,
            listOf(
                { appPackageName -> "mimarket://details?id=$appPackageName" },
                { appPackageName -> "market://details?id=$appPackageName" }
            )
        ),
        AppMarket(
            MARKET_OPPO,
            listOf(
                { appPackageName -> "oppomarket://details?packagename=$appPackageName" },
                { appPackageName -> "market://details?id=$appPackageName" }
            )
        ),
        AppMarket(
            MARKET_VIVO,
            listOf(
                { appPackageName -> "vivomarket://details?id=$appPackageName" },
                { appPackageName -> "market://details?id=$appPackageName" }
            )
        ),
        AppMarket(
            MARKET_HUAWEI,
            listOf(
                { appPackageName -> "appmarket://details?id=$appPackageName" },
                { appPackageName -> "market://details?id=$appPackageName" }
            )
        ),
        AppMarket(
            MARKET_HONOR,
            listOf(
                { appPackageName -> "honormarket://details?id=$appPackageName" },
                { appPackageName -> "market://details?id=$appPackageName" }
            )
        )
    )

    companion object {
        private const val CHANNEL_ID = "app_updater_channel"
        private const val NOTIFICATION_ID = 1001
        private const val ZHUOYITONG_PACKAGE = "com.droi.tong"
        private const val HARMONY_VERSION_PROPERTY = "hw_sc.build.platform.version"
        private const val MARKET_XIAOMI = "com.xiaomi.market"
        private const val MARKET_OPPO = "com.heytap.market"
        private const val MARKET_VIVO = "com.bbk.appstore"
        private const val MARKET_HUAWEI = "com.huawei.appmarket"
        private const val MARKET_HONOR = "com.hihonor.appmarket"
    }

    private var currentApkFile: File? = null
    
    // 检查是否能打开应用市场
    fun canOpenAppMarket(appPackageName: String = context.packageName): Boolean {
        // any stops at the first intent that resolves, so the result is true when at least one
        // market or the unpinned fallback can handle the link.
        return buildMarketIntents(appPackageName).any { canResolve(it) }
    }

    // 打开应用市场
    fun openAppMarket(appPackageName: String = context.packageName): Boolean {
        // Unlike canOpenAppMarket, this starts the first intent that can be launched, and later
        // intents are never tried.
        return buildMarketIntents(appPackageName).any { tryStartActivity(it) }
    }

    fun canOpenZhuoyiTong(): Boolean {
        return buildZhuoyiTongIntents().any { canResolve(it) }
    }

    fun openZhuoyiTong(): Boolean {
        return buildZhuoyiTongIntents().any { tryStartActivity(it) }
    }

    fun updateFromMarketOrDownload(downloadUrl: String): UpdateDestination {
        return when {
            // The checks short-circuit: for example, a device whose platform version reads 5 but
            // where ZHUOYITONG cannot be opened still goes on to the app market, and the download
            // runs only when both fail and the URL is not blank.
            shouldUseZhuoyiTong() && openZhuoyiTong() -> UpdateDestination.ZHUOYITONG
            openAppMarket() -> UpdateDestination.APP_MARKET
            downloadUrl.isNotBlank() -> {
                downloadApk(downloadUrl)
                UpdateDestination.APK_DOWNLOAD
            }
            else -> UpdateDestination.UNAVAILABLE
        }
    }

    private fun buildZhuoyiTongIntents(): List<Intent> {
        // Returns null when the package has no launcher activity, and listOfNotNull then drops it,
        // leaving only the explicit MAIN/LAUNCHER intent.
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(ZHUOYITONG_PACKAGE)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        val packageIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(ZHUOYITONG_PACKAGE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return listOfNotNull(launchIntent, packageIntent)
    }

    // 仅华为设备：鸿蒙 5 及以上，或能打开卓易通时使用卓易通
    private fun shouldUseZhuoyiTong(): Boolean {
        if (!isHuaweiDevice()) {
            return false
        }

        // A major version of 5 or above is enough on its own, without checking whether the app
        // resolves, and -1 from harmonyMajorVersion falls back to the resolve check.
        return harmonyMajorVersion() >= 5 || canOpenZhuoyiTong()
    }

    private fun isHuaweiDevice(): Boolean {
        // MANUFACTURER and BRAND are both lowercased into one string, so a match in either field
        // counts.
        val deviceSignature = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return deviceSignature.contains("huawei")
    }

    // 先读系统属性，再从含 "harmony" 的 Build.DISPLAY 中解析，均失败返回 -1
    private fun harmonyMajorVersion(): Int {
        // An empty property gives null from parseMajorVersion, which moves on to Build.DISPLAY; a
        // display string without "harmony" becomes empty and also yields null, ending at -1.
        return parseMajorVersion(getSystemProperty(HARMONY_VERSION_PROPERTY))
            ?: parseMajorVersion(Build.DISPLAY.orEmpty().takeIf { it.contains("harmony", ignoreCase = true) }.orEmpty())
            ?: -1
    }

    private fun parseMajorVersion(version: String): Int? {
        // Takes the first run of digits only: "5.0.1" gives 5 and "harmony 4.2.0" gives 4, while
        // an empty string gives null.
        return Regex("\\d+").find(version)?.value?.toIntOrNull()
    }

    private fun getSystemProperty(key: String): String {
        return try {
            // SystemProperties is not a public API, so it is reached by reflection, and any
            // failure or non-string result becomes an empty string.
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getDeclaredMethod("get", String::class.java)
            getMethod.invoke(null, key) as? String ?: ""
        } catch (e: Exception) {
            Log.d("AppUpdater", "无法读取系统属性: $key", e)
            ""
        }
    }

    private fun buildMarketIntents(appPackageName: String): List<Intent> {
        // A blank package name produces no intents at all, so both market methods return false.
        if (appPackageName.isBlank()) return emptyList()

        // sortedByDescending on a Boolean puts true first, and the sort is stable, so the
        // preferred market's two intents lead and the rest keep their declared order.
        val preferredMarket = preferredMarketPackage()
        // 当前厂商的应用市场排在最前
        val marketSpecificIntents = appMarkets
            .sortedByDescending { it.packageName == preferredMarket }
            .flatMap { market ->
                market.schemes.map { schemeBuilder ->
                    Intent(Intent.ACTION_VIEW, schemeBuilder(appPackageName).toUri()).apply {
                        setPackage(market.packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            }

        return marketSpecificIntents + Intent(
            Intent.ACTION_VIEW,
            "market://details?id=$appPackageName".toUri()
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun preferredMarketPackage(): String? {
        val deviceSignature = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return when {
            // Checks run top to bottom, so a signature of "oneplus oneplus" maps to MARKET_OPPO;
            // honor is tested before huawei, so a signature containing both picks MARKET_HONOR.
            listOf("xiaomi", "redmi", "poco").any(deviceSignature::contains) -> MARKET_XIAOMI
            listOf("oppo", "realme", "oneplus").any(deviceSignature::contains) -> MARKET_OPPO
            listOf("vivo", "iqoo").any(deviceSignature::contains) -> MARKET_VIVO
            deviceSignature.contains("honor") -> MARKET_HONOR
            deviceSignature.contains("huawei") -> MARKET_HUAWEI
            else -> null
        }
    }

    private fun canResolve(intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }

    private fun tryStartActivity(intent: Intent): Boolean {
        // Checking resolution first avoids calling startActivity for intents with no handler, and
        // the try still turns launch failures into false so the caller moves on to the next
        // candidate.
        if (!canResolve(intent)) return false
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("AppUpdater", "无法打开应用市场: ${intent.`package`} ${intent.data}", e)
            false
        }
    }
    
    fun downloadApk(
        downloadUrl: String,
        apkName: String = "update.apk",
        title: String = "应用更新",
        description: String = "正在下载新版本"
    ) {
        // 创建下载请求
        val appExternalDir = context.getExternalFilesDir(null)
        val apkFile = File(appExternalDir, apkName)
        // Removes the previously enqueued download before a new one replaces downloadId.
        if (downloadId != -1L) downloadManager.remove(downloadId)
        currentApkFile = apkFile

        // Clears a leftover file so that the exists() check before installing only passes for the
        // file this download writes.
        if(apkFile.exists()){
            apkFile.delete()
        }
        val uri = downloadUrl.toUri()
        val request = DownloadManager.Request(uri).apply {
            setTitle(title)
            setDescription(description)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) // 显示通知栏
            setDestinationUri(Uri.fromFile(apkFile)) // 保存路径
            setAllowedOverMetered(true) // 允许在计费网络下载
            setAllowedOverRoaming(true) // 允许在漫游网络下载
        }
        // 加入下载队列
        downloadId = downloadManager.enqueue(request)
        // Restarts polling for the new downloadId, replacing any earlier poller.
        checkDownloadStatusPeriodically()
    }
    private fun installApk(apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The authority must match a FileProvider declared as
                // "<packageName>.fileprovider", and the read-grant flag lets the installer open
                // the content URI.
                setDataAndType(
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        apkFile
                    ),
                    "application/vnd.android.package-archive"
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
            // 处理安装失败情况
            apkFile.delete() // 删除可能损坏的文件
        }
    }

    /**
     * 取消下载并删除临时文件
     */
    fun cancelDownload() {
        if (downloadId != -1L) {
            // 移除下载任务
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Removing the task from the system queue by its id; the id is then reset so a second
            // cancel is a no-op.
            dm.remove(downloadId)
            downloadId = -1L
        }

        // 尝试删除临时文件
        deleteTempFile()
    }


    /**
     * 删除临时APK文件
     */
    private fun deleteTempFile() {
        // Leaves currentApkFile null afterwards, so a success poll that runs later finds no file
        // and does not install.
        currentApkFile?.let { file ->
            if (file.exists()) {
                file.delete()
            }
        }
        currentApkFile = null
    }

    /**
     * 定时检查下载状态
     * @param interval 检查间隔时间(ms)
     */
    fun checkDownloadStatusPeriodically(interval: Long =5000L) {
        // Removes the old runnable's pending posts so that only one polling loop is ever active.
        statusChecker?.let { handler.removeCallbacks(it) }
        statusChecker = object : Runnable {
            override fun run() {
                val query = DownloadManager.Query().setFilterById(downloadId)
                try {
                    // When the cursor has no row, for example after the download was removed,
                    // nothing is re-posted and polling ends on its own.
                    downloadManager.query(query)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            when (status) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    // 下载成功
                                    val uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                    Log.d("Download", "下载成功: $uri")
                                    // The run in progress was already dequeued, so this mainly
                                    // clears any duplicate post; not re-posting is what ends the
                                    // loop.
                                    handler.removeCallbacks(this)
                                    // 执行安装操作
                                    currentApkFile?.let { apkFile ->
                                        if (apkFile.exists()) {
                                            installApk(apkFile)
                                        }
                                    }
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    // 下载失败
                                    val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                                    Log.e("Download", "下载失败，原因代码: $reason")
                                    handler.removeCallbacks(this)
                                }
                                else -> {
                                    // 继续轮询
                                    handler.postDelayed(this, interval)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Download", "检查下载状态出错", e)
                    handler.removeCallbacks(this)
                }
            }
        }
        // The first check runs on the next main-loop turn rather than after one interval.
        handler.post(statusChecker!!)
    }

    /**
     * 停止定时检查
     */
    fun stopChecking() {
        // Clearing the reference also makes the next checkDownloadStatusPeriodically start without
        // anything to remove.
        statusChecker?.let { handler.removeCallbacks(it) }
        statusChecker = null
    }
}
