/*
 * Makes resized or cropped copies of an image file in the app cache using BitmapFactory. Each
 * conversion reads the stored size first, decodes the pixels and turns them upright with
 * rotateIfNeeded. It then crops or scales the bitmap and compresses it into an image_compress
 * folder under the external cache dir, or under cacheDir when that is null. Each bitmap is
 * recycled as soon as a newer one replaces it. Failures return null, and the shortcut paths can
 * return the input file itself.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

object ImageCompressManager {

    /**
     * Decodes only the header, so no pixels are allocated. Returns the stored width to height,
     * without EXIF rotation, or null when the file is missing or undecodable.
     */
    fun getImageSize(inputPath: String): Pair<Int, Int>? {
        val inputFile = File(inputPath)
        if (!inputFile.exists() || !inputFile.isFile) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(inputFile.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return options.outWidth to options.outHeight
    }

    /**
     * Gives exactly targetWidth x targetHeight by subsampled decode, upright rotation, centered
     * crop to the target ratio and a final scale.
     */
    fun centerCropCompressToFile(
        context: Context,
        inputPath: String,
        targetWidth: Int,
        targetHeight: Int,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 92
    ): File? {
        if (targetWidth <= 0 || targetHeight <= 0) return null

        val inputFile = File(inputPath)
        if (!inputFile.exists() || !inputFile.isFile) return null

        val minSide = minOf(targetWidth, targetHeight)
        // The decode keeps at least twice the target's short side, so the final step is a
        // downscale. coerceAtLeast restores minSide if the doubling overflows to a negative
        // number.
        val requiredMinSide = (minSide * 2).coerceAtLeast(minSide)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(inputFile.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null

        val inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, requiredMinSide)
        val decodeOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            this.inSampleSize = inSampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val src = BitmapFactory.decodeFile(inputFile.absolutePath, decodeOptions) ?: return null
        val rotated = rotateIfNeeded(src, inputFile)
        // rotateIfNeeded returns the same object when no rotation applies, so src is recycled only
        // when a new bitmap replaced it.
        if (rotated !== src) src.recycle()
        val cropped = centerCropBitmap(rotated, targetWidth, targetHeight)
        if (cropped !== rotated) rotated.recycle()

        // If the folder cannot be created, the stream below throws and runCatching turns that into
        // a null result.
        val outputDir = File(context.externalCacheDir ?: context.cacheDir, "image_compress").apply {
            if (!exists()) mkdirs()
        }
        // Every format other than PNG and WEBP gets jpg.
        val suffix = when (format) {
            Bitmap.CompressFormat.PNG -> "png"
            Bitmap.CompressFormat.WEBP -> "webp"
            else -> "jpg"
        }
        // The name holds the target size and the current millis, so successive outputs in the
        // shared folder get distinct names.
        val outputFile = File(outputDir, "img_${targetWidth}x${targetHeight}_${System.currentTimeMillis()}.$suffix")
        // Quality is clamped to 0..100. compress's own result is ignored; a thrown exception or an
        // empty or absent file makes success false.
        val success = runCatching {
            FileOutputStream(outputFile).use { fos ->
                cropped.compress(format, quality.coerceIn(0, 100), fos)
            }
            outputFile.exists() && outputFile.length() > 0L
        }.getOrDefault(false)
        // Recycled on both outcomes, since the caller only receives the file.
        cropped.recycle()

        return if (success) outputFile else null
    }

    fun centerCropSquare256(context: Context, inputPath: String): File? {
        return centerCropCompressToFile(context, inputPath, 256, 256)
    }

    /**
     * Crops the upright image to the largest centered aspectWidth:aspectHeight region without
     * scaling. Returns the input file when the ratio already matches.
     */
    fun centerCropByAspectRatioToFile(
        context: Context,
        inputPath: String,
        aspectWidth: Int,
        aspectHeight: Int,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 92
    ): File? {
        if (aspectWidth <= 0 || aspectHeight <= 0) return null
        val inputFile = File(inputPath)
        if (!inputFile.exists() || !inputFile.isFile) return null
        val originSize = getImageSize(inputFile.absolutePath) ?: return null
        // An unreadable EXIF block counts as normal orientation.
        val exifOrientation = runCatching {
            ExifInterface(inputFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Only 90 and 270 swap the axes here; every other orientation keeps the stored width and
        // height.
        val swapped = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
        val checkWidth = if (swapped) originSize.second else originSize.first
        val checkHeight = if (swapped) originSize.first else originSize.second
        // The first check uses the stored size, swapped for an EXIF 90/270 rotation, which avoids
        // a full decode. The original file itself is returned, not a copy.
        if (isAspectRatioMatched(checkWidth, checkHeight, aspectWidth, aspectHeight)) return inputFile

        // Decoded at full resolution because the crop keeps original pixels.
        val src = BitmapFactory.decodeFile(
            inputFile.absolutePath,
            BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        ) ?: return null
        val rotated = rotateIfNeeded(src, inputFile)
        if (rotated !== src) src.recycle()

        // Checks the ratio again on the decoded upright bitmap before cropping.
        if (isAspectRatioMatched(rotated.width, rotated.height, aspectWidth, aspectHeight)) {
            rotated.recycle()
            return inputFile
        }

        val width = rotated.width
        val height = rotated.height
        // 按等比例最大裁剪，只裁图，不缩放
        val targetRatio = aspectWidth.toFloat() / aspectHeight
        val srcRatio = width.toFloat() / height.toFloat()
        val cropWidth: Int
        val cropHeight: Int
        // A source wider than the target keeps its full height. Example: 4000x3000 at 1:1 gives a
        // 3000x3000 crop at left 500, top 0. The clamps keep the crop at least 1 pixel and inside
        // the bitmap.
        if (srcRatio > targetRatio) {
            cropHeight = height
            cropWidth = (height * targetRatio).toInt().coerceAtLeast(1).coerceAtMost(width)
        } else {
            cropWidth = width
            cropHeight = (width / targetRatio).toInt().coerceAtLeast(1).coerceAtMost(height)
        }
        val left = ((width - cropWidth) / 2f).toInt().coerceAtLeast(0)
        val top = ((height - cropHeight) / 2f).toInt().coerceAtLeast(0)
        val cropped = Bitmap.createBitmap(rotated, left, top, cropWidth, cropHeight)
        if (cropped !== rotated) rotated.recycle()

        val outputDir = File(context.externalCacheDir ?: context.cacheDir, "image_compress").apply {
            if (!exists()) mkdirs()
        }
        val suffix = when (format) {
            Bitmap.CompressFormat.PNG -> "png"
            Bitmap.CompressFormat.WEBP -> "webp"
            else -> "jpg"
        }
        val outputFile = File(outputDir, "img_ratio_${aspectWidth}x${aspectHeight}_${System.currentTimeMillis()}.$suffix")
        val success = runCatching {
            FileOutputStream(outputFile).use { fos ->
                cropped.compress(format, quality.coerceIn(0, 100), fos)
            }
            outputFile.exists() && outputFile.length() > 0L
        }.getOrDefault(false)
        cropped.recycle()
        return if (success) outputFile else null
    }

    /**
     * Scales down so the shorter side equals targetShortSide, keeping the ratio. Images already
     * small enough come back as the input file, unrotated and unrecompressed.
     */
    fun compressShortSideToFile(
        context: Context,
        inputPath: String,
        targetShortSide: Int = 1080,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 92
    ): File? {
        if (targetShortSide <= 0) return null
        val inputFile = File(inputPath)
        if (!inputFile.exists() || !inputFile.isFile) return null
        val originSize = getImageSize(inputFile.absolutePath) ?: return null
        // The minimum of the stored sides is the same before and after a 90 or 270 rotation.
        val originShortSide = minOf(originSize.first, originSize.second)
        // 短边不超过目标值，直接原图返回
        if (originShortSide <= targetShortSide) return inputFile

        // Example: for 4000x3000 and 1080, the halves are 2000x1500. 1500 >= 1080 gives 2, then
        // 750 < 1080 stops, so the decode is 2000x1500.
        val sampleSize = calculateInSampleSize(originSize.first, originSize.second, targetShortSide)
        val src = BitmapFactory.decodeFile(
            inputFile.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
        ) ?: return null
        val rotated = rotateIfNeeded(src, inputFile)
        if (rotated !== src) src.recycle()

        val currentShortSide = minOf(rotated.width, rotated.height)
        val finalBitmap = if (currentShortSide > targetShortSide) {
            // The scale comes from the upright short side, and roundToInt keeps it exact. With
            // 1080 / 1500 = 0.72, a 2000x1500 bitmap becomes 1440x1080.
            val scale = targetShortSide.toFloat() / currentShortSide.toFloat()
            val targetWidth = (rotated.width * scale).roundToInt().coerceAtLeast(1)
            val targetHeight = (rotated.height * scale).roundToInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(rotated, targetWidth, targetHeight, true).also {
                if (it !== rotated) rotated.recycle()
            }
        } else {
            rotated
        }

        val outputDir = File(context.externalCacheDir ?: context.cacheDir, "image_compress").apply {
            if (!exists()) mkdirs()
        }
        val suffix = when (format) {
            Bitmap.CompressFormat.PNG -> "png"
            Bitmap.CompressFormat.WEBP -> "webp"
            else -> "jpg"
        }
        val outputFile = File(outputDir, "img_short_${targetShortSide}_${System.currentTimeMillis()}.$suffix")
        val success = runCatching {
            FileOutputStream(outputFile).use { fos ->
                finalBitmap.compress(format, quality.coerceIn(0, 100), fos)
            }
            outputFile.exists() && outputFile.length() > 0L
        }.getOrDefault(false)
        finalBitmap.recycle()
        return if (success) outputFile else null
    }

    /**
     * Doubles the sample while both halved sides divided by it stay at or above requiredMinSide.
     * Example: 4000x3000 with 512 goes 1 → 2 → 4 and stops at 500 < 512, giving a 1000x750 decode.
     * Invalid input gives 1.
     */
    private fun calculateInSampleSize(srcWidth: Int, srcHeight: Int, requiredMinSide: Int): Int {
        if (srcWidth <= 0 || srcHeight <= 0 || requiredMinSide <= 0) return 1
        var inSampleSize = 1
        val halfWidth = srcWidth / 2
        val halfHeight = srcHeight / 2
        while (halfWidth / inSampleSize >= requiredMinSide && halfHeight / inSampleSize >= requiredMinSide) {
            inSampleSize *= 2
        }
        // inSampleSize 取 2 的幂，仅用于减少初次解码开销。
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Reads the EXIF orientation again from the file. Mirrored or unknown orientations are left as
     * they are and give back the same bitmap, which callers use to skip recycling.
     */
    private fun rotateIfNeeded(bitmap: Bitmap, file: File): Bitmap {
        val orientation = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Example: 1000x750 to 256x256 gives ratio 1.333 > 1, so a 750x750 crop at left 125, scaled to
     * 256x256. Invalid sizes return the input unchanged.
     */
    private fun centerCropBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0 || targetWidth <= 0 || targetHeight <= 0) return bitmap

        val srcRatio = width.toFloat() / height.toFloat()
        val targetRatio = targetWidth.toFloat() / targetHeight.toFloat()

        val cropWidth: Int
        val cropHeight: Int
        if (srcRatio > targetRatio) {
            cropHeight = height
            cropWidth = (height * targetRatio).toInt().coerceAtMost(width)
        } else {
            cropWidth = width
            cropHeight = (width / targetRatio).toInt().coerceAtMost(height)
        }

        val left = ((width - cropWidth) / 2f).toInt().coerceAtLeast(0)
        val top = ((height - cropHeight) / 2f).toInt().coerceAtLeast(0)
        // createBitmap can return the source itself when the region covers the whole immutable
        // bitmap, so identities are compared before recycling.
        val cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight)

        // 若还不是精确的目标尺寸，则做最后一次像素级缩放，保证最终尺寸正确。
        if (cropped.width == targetWidth && cropped.height == targetHeight) return cropped
        val scaled = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true)
        if (scaled !== cropped) cropped.recycle()
        return scaled
    }

    /**
     * Compares cross products as Long, so there is no overflow or float rounding. 1920x1080
     * against 16:9 gives 17280 on both sides.
     */
    private fun isAspectRatioMatched(width: Int, height: Int, aspectWidth: Int, aspectHeight: Int): Boolean {
        if (width <= 0 || height <= 0 || aspectWidth <= 0 || aspectHeight <= 0) return false
        return width.toLong() * aspectHeight.toLong() == height.toLong() * aspectWidth.toLong()
    }
}
