package com.lorbezo.ai.ui.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * Downloads an image from the URL held in a shared reference and decodes it into a Bitmap.
 */
class DownloadBitmap(private val segmentedUrl: Ref.ObjectRef<String?>) {
    suspend fun invoke(): Bitmap? {
        // The reference must already hold a URL, for example one stored by SetSegmentedUrl; if it
        // is still null, this throws NullPointerException.
        val url = segmentedUrl.element!!
        // use closes the stream even if decoding throws; decodeStream returns null when the bytes
        // are not a decodable image.
        return URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }
}
