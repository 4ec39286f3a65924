/*
 * Sends an image to the Alibaba Cloud body segmentation service and returns the result image
 * address along with the full response as JSON. The four public entry points turn a URL, a file, a
 * content Uri or a Bitmap into an InputStream on the IO dispatcher. Each hands that stream to one
 * blocking private method, which sends the request through a client built on first use. Each entry
 * point's `use` block closes its stream only after that method returns. Service errors surface as
 * a RuntimeException whose message is the error serialized to JSON.
 */
package com.lorbezo.ai.util.aliyun

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.aliyun.imageseg20191230.Client
import com.aliyun.imageseg20191230.models.SegmentBodyAdvanceRequest
import com.aliyun.imageseg20191230.models.SegmentBodyResponse
import com.aliyun.tea.TeaException
import com.aliyun.tea.TeaModel
import com.aliyun.teaopenapi.models.Config
import com.aliyun.teautil.Common
import com.aliyun.teautil.models.RuntimeOptions
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 阿里云「人体抠图 SegmentBodyAdvance」工具
 *
 * 文档SDK：imageseg20191230
 * Java：SegmentBodyAdvance / SegmentBodyAdvanceRequest / SegmentBodyResponse
 *
 * 使用方式：
 * 1) 创建：val tool = AliyunImageSegTool()
 * 2) 传本地文件：val r = tool.segmentBodyFromFile(File("/sdcard/xx.jpg"))
 * 3) 传 Uri：val r = tool.segmentBodyFromUri(context, uri)
 */
class AliyunImageSegTool(
    private val accessKeyId: String = "YOUR_ACCESS_KEY_ID",
    private val accessKeySecret: String = "YOUR_ACCESS_KEY_SECRET",
    private val endpoint: String = "imageseg.cn-shanghai.aliyuncs.com"
) {
 
    /**
     * The client is built on first use and shared by all later calls. If the check throws, that
     * caller gets the IllegalStateException, and the next access runs this initializer again.
     */
    private val client: Client by lazy {
        check(accessKeyId.isNotBlank() && accessKeySecret.isNotBlank()) {
            "Aliyun accessKeyId/accessKeySecret is empty. Please configure Gradle properties."
        }
        val config = Config()
            .setAccessKeyId(accessKeyId)
            .setAccessKeySecret(accessKeySecret)
        config.endpoint = endpoint
        // With the backend URL setting given, segmentation and the upload authorisation both go to
        // that server, over its own scheme.
        val baseUrl = System.getProperty("api.base.url")
        if (baseUrl != null) {
            config.protocol = baseUrl.substringBefore("://")
            config.endpoint = baseUrl.substringAfter("://") + "aliyun/imageseg"
        }
        Client(config).also { client ->
            if (baseUrl != null) client._openPlatformEndpoint = baseUrl.substringAfter("://") + "aliyun/openplatform"
        }
    }

    /**
     * 1) 通过 网络图片 URL 流式抠图
     */
    suspend fun segmentBodyFromUrl(imageUrl: String): SegmentBodyResult = withContext(Dispatchers.IO) {
        val url = URL(imageUrl)
        // The SDK reads the connection's stream inside `use`, so the stream is closed whether the
        // request succeeds or throws.
        url.openConnection().getInputStream().use { input ->
            segmentBodyFromStream(input)
        }
    }

    /**
     * 2) 通过 本地 File 流式抠图
     */
    suspend fun segmentBodyFromFile(imageFile: File): SegmentBodyResult = withContext(Dispatchers.IO) {
        FileInputStream(imageFile).use { input ->
            segmentBodyFromStream(input)
        }
    }

    /**
     * 3) 通过 Uri（相册/拍照返回的 uri）流式抠图
     */
    suspend fun segmentBodyFromUri(context: Context, imageUri: Uri): SegmentBodyResult = withContext(Dispatchers.IO) {
        // openInputStream may return null, and `use` accepts a nullable receiver. The require
        // below then throws IllegalArgumentException for a Uri that cannot be opened.
        context.contentResolver.openInputStream(imageUri).use { input ->
            require(input != null) { "Unable to open InputStream from uri: $imageUri" }
            segmentBodyFromStream(input)
        }
    }

    /**
     * 4) 通过 Bitmap 直接抠图（在内存中压缩为字节数组，再走流上传）
     *
     * 说明：
     * - SDK 需要一个 InputStream，用 bitmap.compress 出 ByteArray -> ByteArrayInputStream 即可
     * - 这里统一用 PNG（透明图友好）。如果你后续要改 JPEG，也可以
     */
    suspend fun segmentBodyFromBitmap(bitmap: Bitmap): SegmentBodyResult = withContext(Dispatchers.IO) {
        // PNG is lossless, so the quality value 100 has no effect. The whole encoded image is held
        // in memory before it is uploaded.
        val bytes = ByteArrayOutputStream().use { bos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.toByteArray()
        }
        ByteArrayInputStream(bytes).use { input ->
            segmentBodyFromStream(input)
        }
    }

    /**
     * 核心：InputStream -> SegmentBodyAdvance
     */
    private fun segmentBodyFromStream(inputStream: InputStream): SegmentBodyResult {
        // This method blocks until the response arrives. Callers therefore run it on
        // Dispatchers.IO and keep the stream open until it returns.
        val segmentBodyAdvanceRequest = SegmentBodyAdvanceRequest().apply {
        // 传入图片流；SDK 会按需读取并处理
        setImageURLObject(inputStream)
    }
    val runtime = RuntimeOptions()
    try {
        // The first access to client happens here, so missing credentials fail on the first
        // request rather than at construction. That IllegalStateException is not caught below.
        val response: SegmentBodyResponse = client.segmentBodyAdvance(segmentBodyAdvanceRequest, runtime)
        val rawJson = Common.toJSONString(TeaModel.buildMap(response))
        // Yields an empty string when the body, its data or the image URL is absent.
        val resultUrl = response.body?.data?.imageURL.orEmpty()
        return SegmentBodyResult(imageUrl = resultUrl, rawResponseJson = rawJson)
    } catch (error: TeaException) {
        // 将错误序列化为 JSON 作为异常信息抛出
        val msg = Common.toJSONString(error)
        // Only TeaException is wrapped; any other exception propagates unchanged.
        throw RuntimeException(msg, error)
    }
    }
}
