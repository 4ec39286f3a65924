/*
 * Uploads local files and Bitmaps to Alibaba Cloud OSS using temporary STS credentials fetched
 * from the backend before each operation. Every upload requests a token through the Retrofit
 * OSSService and builds a fresh OSSClient from it. suspendCancellableCoroutine turns the SDK's
 * completion callback into a suspending call, and cancelling the coroutine cancels the SDK task.
 * uploadFile and uploadBitmap report results through callbacks run on Dispatchers.Main, while
 * resumableUpload returns the address or throws. The api.base.url system property, when set,
 * redirects both the OSS endpoint and the returned file address.
 */
package com.lorbezo.ai.util.aliyun

import android.graphics.Bitmap
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.lorbezo.ai.MyApp
import com.lorbezo.ai.network.NetworkClient
import com.lorbezo.ai.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Applied to every client through setRegion.
 */
private const val REGION = "cn-beijing"  // 阿里云北京节点
/**
 * Used as the OSS endpoint only when api.base.url is unset.
 */
private const val ENDPOINT = "oss-cn-beijing.aliyuncs.com"
private const val TAG = "OSSManager"

/**
 * 异常与取消:
 * - [uploadFile]/[uploadBitmap] 的失败（网络、OSS 返回等）通过 onFailure 汇报，不抛异常。
 * - **协程取消**：[kotlinx.coroutines.CancellationException] 会**照常向上抛出**，
 *   不会为取消而调用 onFailure。
 */
object OSSManager {

    /**
     * Created by NetworkClient on the first STS request and reused afterwards.
     */
    internal val service: OSSService by lazy { NetworkClient.createService(OSSService::class.java) }

    // region 上传文件

    /**
     * 通用文件上传（自动获取 STS Token）。
     *
     * 协程被取消时，通过 invokeOnCancellation 取消底层 OSS 上传任务。
     *
     * @param objectName OSS 文件名（如 "avatar/xxx.jpg"）
     * @param filePath 本地文件路径
     * @param onProgress 上传进度回调 (currentSize, totalSize)，可为 null
     * @param onSuccess 成功回调（文件地址）
     * @param onFailure 失败回调（用户可见原因）
     */
    suspend fun uploadFile(
        objectName: String,
        filePath: String,
        onProgress: ((Long, Long) -> Unit)? = null,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        try {
            // Null covers both a non-zero response code and a failed request; the reason is only
            // logged.
            val stsInfo = fetchSTSToken()
            if (stsInfo == null) {
                // Callbacks are switched to the main thread, so callers may start uploadFile from
                // any dispatcher and touch UI directly inside them.
                withContext(Dispatchers.Main) {
                    onFailure("获取 STS 鉴权信息失败")
                }
                return
            }

            // On failure doUpload throws a RuntimeException carrying the OSS message, and the
            // generic catch below turns it into onFailure.
            val fileUrl = doUpload(stsInfo, objectName, filePath, onProgress)
            withContext(Dispatchers.Main) {
                onSuccess(fileUrl)
            }
        } catch (ce: CancellationException) {
            // 协程取消不走 onFailure，交给结构化并发传播
            throw ce
        } catch (e: Exception) {
            // On the JVM, kotlinx CancellationException is the same class as the imported one.
            // Cancellation is therefore rethrown by the branch above and never reaches this one.
            LogUtil.e(TAG, "OSS 上传异常: ${e.message}", e)
            withContext(Dispatchers.Main) {
                onFailure(e.message ?: "未知错误")
            }
        }
    }

    /**
     * 上传 Bitmap 到 OSS。
     *
     * @param objectName OSS 文件名
     * @param bitmap 待上传的 Bitmap
     * @param format 压缩格式，默认 JPEG
     * @param quality 压缩质量（0-100），默认 90
     * @param onProgress 上传进度回调
     * @param onSuccess 成功回调
     * @param onFailure 失败回调
     */
    suspend fun uploadBitmap(
        objectName: String,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 90,
        onProgress: ((Long, Long) -> Unit)? = null,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // A timestamp plus a random UUID keeps concurrent Bitmap uploads from sharing one
        // temporary file in the cache directory.
        val dir = MyApp.appContext.cacheDir
        val tmpFile = File(dir, "oss_upload_${System.currentTimeMillis()}_${UUID.randomUUID()}.tmp")
        try {
            // 将 Bitmap 写入临时文件
            withContext(Dispatchers.IO) {
                FileOutputStream(tmpFile).use { fos ->
                    bitmap.compress(format, quality, fos)
                }
            }
            // uploadFile reports failures through its callbacks and rethrows only cancellation.
            // This call therefore returns after onSuccess or onFailure has run.
            uploadFile(objectName, tmpFile.absolutePath, onProgress, onSuccess, onFailure)
        } finally {
            // Deletion is attempted however the call ends: success, failure or cancellation. Its
            // boolean result is not checked.
            tmpFile.delete()
        }
    }

    // endregion

    // region 断点续传

    /**
     * OSS **断点续传**（OSS SDK `asyncResumableUpload`）。
     *
     * 断点记录保存在 [checkpointDirectory] 下，再次上传同一 [filePath] 时由 SDK 从断点继续。
     * 协程取消时通过 invokeOnCancellation 取消底层 OSS 任务。
     *
     * @return 上传完成后的文件地址
     * @throws IllegalArgumentException 待上传文件不存在或断点目录无法创建
     * @throws IllegalStateException 获取 STS 鉴权信息失败
     */
    suspend fun resumableUpload(
        objectName: String,
        filePath: String,
        checkpointDirectory: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ): String {
        val local = File(filePath)
        // Unlike uploadFile, this function reports invalid input by throwing
        // IllegalArgumentException to the caller.
        require(local.exists() && local.isFile) { "待上传文件不存在: $filePath" }

        val checkpointsDir = File(checkpointDirectory)
        // mkdirs runs only when the directory is missing, and it also creates any missing parent
        // directories.
        require(checkpointsDir.exists() || checkpointsDir.mkdirs()) {
            "无法创建断点目录: $checkpointDirectory"
        }

        // error throws IllegalStateException. The token is fetched before any client is created.
        val stsInfo = fetchSTSToken()
            ?: error("获取 STS 鉴权信息失败")

        // OSS failures come back from doResumableUpload as a RuntimeException and are not caught
        // here.
        return doResumableUpload(stsInfo, objectName, filePath, checkpointsDir.absolutePath, onProgress)
    }

    /**
     * 取消并清理某个断点续传任务。
     */
    suspend fun abortResumableUpload(
        objectName: String,
        filePath: String,
        checkpointDirectory: String
    ) {
        // Fetches its own token and builds its own single-request client, because nothing is kept
        // from the upload being aborted.
        withContext(Dispatchers.IO) {
            val stsInfo = fetchSTSToken()
                ?: error("获取 STS 鉴权信息失败")
            val ossClient = createOssClient(stsInfo, maxConcurrentRequest = 1)
            // Identifies the upload by bucket, object name, local file and checkpoint directory,
            // the same four values doResumableUpload passes.
            val request = ResumableUploadRequest(
                stsInfo.bucketName,
                objectName,
                filePath,
                checkpointDirectory
            )
            // A synchronous SDK call, run on the IO dispatcher; its exceptions propagate to the
            // caller.
            ossClient.abortResumableUpload(request)
        }
    }

    // endregion

    // region 内部方法

    /**
     * 从服务端获取 STS 临时凭证（挂起，在 IO 线程执行，失败时返回 null）
     */
    internal suspend fun fetchSTSToken(): STSTokenInfo? = withContext(Dispatchers.IO) {
        try {
            val resp = service.getSTSToken()
            // Code 0 means success. A null data field then also yields null, which callers treat
            // as a failed fetch.
            if (resp.code == 0) {
                resp.data
            } else {
                LogUtil.e(TAG, "STS 请求失败: code=${resp.code}, msg=${resp.msg}")
                null
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the caller is not logged or returned as a failed fetch.
            throw ce
        } catch (e: Exception) {
            LogUtil.e(TAG, "STS 请求异常: ${e.message}", e)
            null
        }
    }

    /**
     * 执行简单上传。协程取消时通过 invokeOnCancellation 取消底层 OSS 任务。
     */
    private suspend fun doUpload(
        tokenInfo: STSTokenInfo,
        objectName: String,
        filePath: String,
        onProgress: ((Long, Long) -> Unit)?
    ): String = withContext(Dispatchers.IO) {
        val bucketName = tokenInfo.bucketName
        // Builds a new client for this upload from the token, allowing up to 5 concurrent
        // requests.
        val ossClient = createOssClient(tokenInfo, maxConcurrentRequest = 5)

        val put = PutObjectRequest(bucketName, objectName, filePath)
        if (onProgress != null) {
            // The lambda is called directly from the SDK's progress callback, not on Main, with
            // the bytes sent so far and the total size.
            put.progressCallback = OSSProgressCallback<PutObjectRequest> { _, cur, total -> onProgress(cur, total) }
        }
        // Suspends until one of the OSS callbacks resumes the coroutine or it is cancelled.
        suspendCancellableCoroutine { cont ->
            val task = ossClient.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                    LogUtil.i(TAG, "上传成功 ETag=${result.eTag}, RequestId=${result.requestId}")
                    // buildFileUrl derives the address from objectName, not from the upload
                    // result.
                    val fileUrl = buildFileUrl(objectName)
                    LogUtil.i(TAG, "上传成功文件地址: $fileUrl")
                    cont.resume(fileUrl)
                }

                override fun onFailure(
                    request: PutObjectRequest,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    // The server's raw message takes priority, then the client exception's
                    // message, then a fixed fallback.
                    val msg = serviceException?.rawMessage
                        ?: clientException?.message
                        ?: "OSS 上传失败"
                    LogUtil.e(TAG, "上传失败: $msg")
                    cont.resumeWithException(RuntimeException(msg))
                }
            })
            // Cancelling the coroutine cancels the running OSS task.
            cont.invokeOnCancellation { task.cancel() }
        }
    }

    /**
     * 执行断点续传。协程取消时通过 invokeOnCancellation 取消底层 OSS 任务。
     */
    private suspend fun doResumableUpload(
        tokenInfo: STSTokenInfo,
        objectName: String,
        filePath: String,
        checkpointDirectory: String,
        onProgress: ((Long, Long) -> Unit)?
    ): String = withContext(Dispatchers.IO) {
        // 断点续传使用单并发
        val ossClient = createOssClient(tokenInfo, maxConcurrentRequest = 1)

        val resumable = ResumableUploadRequest(
            tokenInfo.bucketName, objectName, filePath, checkpointDirectory
        )
        // Parts are 512 KiB (524,288 bytes), so a 5 MiB file is uploaded as 10 parts.
        resumable.partSize = 512 * 1024
        // Uploaded parts are kept when the task is cancelled, so a later call with the same
        // checkpoint directory can continue from them.
        resumable.setDeleteUploadOnCancelling(false)
        if (onProgress != null) {
            resumable.progressCallback = OSSProgressCallback<ResumableUploadRequest> { _, cur, total -> onProgress(cur, total) }
        }
        suspendCancellableCoroutine { cont ->
            val task = ossClient.asyncResumableUpload(
                resumable,
                object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
                    override fun onSuccess(
                        request: ResumableUploadRequest,
                        result: ResumableUploadResult
                    ) {
                        // After cancellation the continuation is no longer active, so a late
                        // success is dropped instead of resuming it.
                        if (cont.isActive) {
                            LogUtil.i(
                                TAG,
                                "断点续传成功 ETag=${result.eTag}, RequestId=${result.requestId}"
                            )
                            cont.resume(buildFileUrl(objectName))
                        }
                    }

                    override fun onFailure(
                        request: ResumableUploadRequest,
                        clientException: ClientException?,
                        serviceException: ServiceException?
                    ) {
                        // The same guard applies to failures: one that arrives after cancellation
                        // is not delivered.
                        if (cont.isActive) {
                            val msg = serviceException?.rawMessage
                                ?: clientException?.message
                                ?: "OSS 断点续传失败"
                            cont.resumeWithException(RuntimeException(msg))
                        }
                    }
                }
            )
            cont.invokeOnCancellation { task.cancel() }
        }
    }

    /**
     * 根据 STS Token 创建 OSS 客户端
     */
    internal fun createOssClient(
        tokenInfo: STSTokenInfo,
        maxConcurrentRequest: Int
    ): OSSClient {
        // OSSStsTokenCredentialProvider holds these fixed values. Freshness comes only from
        // fetching a new token before each operation.
        val cred = tokenInfo.credentials
        val credentialProvider = OSSStsTokenCredentialProvider(
            cred.accessKeyId, cred.accessKeySecret, cred.securityToken
        )

        // Timeouts are in milliseconds: 30 s to connect and 60 s per socket read. A failed request
        // is retried at most twice.
        val conf = ClientConfiguration().apply {
            connectionTimeout = 30_000
            socketTimeout = 60_000
            this.maxConcurrentRequest = maxConcurrentRequest
            maxErrorRetry = 2
            okHttpClient = createInspectorSafeOkHttpClient(maxConcurrentRequest)
        }

        // With api.base.url set, the endpoint is that value followed by oss; otherwise the Beijing
        // ENDPOINT is used.
        return OSSClient(
            MyApp.appContext,
            System.getProperty("api.base.url")?.let { it + "oss" } ?: ENDPOINT,
            credentialProvider,
            conf
        ).also { it.setRegion(REGION) }
    }

    /**
     * 构造可访问的文件地址。
     */
    internal fun buildFileUrl(objectName: String): String {
        // Concatenates the base, files/ and objectName. For objectName avatar/a.jpg the result
        // ends in files/avatar/a.jpg.
        return  (System.getProperty("api.base.url")?.let { it + "files/" } ?: "https://files.example/") + objectName
    }

    /** 创建将 OSS 带进度回调的请求体转为 one-shot 的 OkHttpClient */
    private fun createInspectorSafeOkHttpClient(maxConcurrentRequest: Int): OkHttpClient {
        // Redirects are not followed. The dispatcher caps both total and per-host concurrent calls
        // at maxConcurrentRequest, which OkHttp requires to be at least 1.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .dispatcher(
                Dispatcher().apply {
                    maxRequests = maxConcurrentRequest
                    maxRequestsPerHost = maxConcurrentRequest
                }
            )
            .addInterceptor(OssOneShotRequestInterceptor)
            .build()
    }

    // endregion

    // region 通过 [Interceptor] 将 OSS 带进度回调的 body 包成 [RequestBody.isOneShot] 为 true 的新实例，writeTo 仍委托原 body。

    private class OneShotRequestBody(private val delegate: RequestBody) : RequestBody() {
        /**
         * Every member except isOneShot forwards to the wrapped body, so content type, length and
         * written bytes are unchanged.
         */
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()
        override fun isDuplex(): Boolean = delegate.isDuplex()
        /**
         * Marks the body as writable only once, so OkHttp does not replay it on a retry or a
         * follow-up request.
         */
        override fun isOneShot(): Boolean = true

        override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
    }

    /**
     * Installed on every OkHttp client built for OSS; it rewrites only the requests that match.
     */
    private object OssOneShotRequestInterceptor : Interceptor {
        private const val OSS_PROGRESS_BODY_CLASS =
            "com.alibaba.sdk.android.oss.network.ProgressTouchableRequestBody"

        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            // Requests without a body pass through untouched.
            val body = original.body ?: return chain.proceed(original)
            // Matching uses the exact class name, so other bodies, and bodies that are already
            // one-shot, are forwarded as they are.
            if (body.isOneShot() || body.javaClass.name != OSS_PROGRESS_BODY_CLASS) {
                return chain.proceed(original)
            }
            // Keeps the method and headers and swaps only the body for the one-shot wrapper.
            val mapped = original.newBuilder()
                .method(original.method, OneShotRequestBody(body))
                .build()
            return chain.proceed(mapped)
        }
    }

    // endregion
}
