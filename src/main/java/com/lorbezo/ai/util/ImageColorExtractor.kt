/*
 * Downloads an image over HTTP, decodes and shrinks it, picks one swatch from an AndroidX Palette,
 * and clamps that color's saturation and brightness into a soft range for a border.
 * extractDominantColor is the only public entry. It chains loadBitmapFromUrl,
 * extractColorFromBitmap and adjustColorForBorder. A null bitmap or a caught exception at any step
 * yields the fixed default color. Bitmaps are recycled once used, so the bitmap handed to
 * extractColorFromBitmap is owned and freed there.
 */
package com.lorbezo.ai.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.palette.graphics.Palette
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片颜色提取工具类
 * 用于从图片URL中提取主要颜色，并适当降低饱和度用于边框显示
 */
object ImageColorExtractor {
    
    /**
     * 从图片URL中提取主要颜色
     * @param imageUrl 图片URL
     * @return 提取的主要颜色，如果提取失败则返回默认颜色
     */
    suspend fun extractDominantColor(imageUrl: String): Color {
        return withContext(Dispatchers.IO) {
            try {
                // 加载图片
                val bitmap = loadBitmapFromUrl(imageUrl)
                // A null bitmap means either decoding produced nothing or loading threw and was
                // swallowed inside loadBitmapFromUrl.
                if (bitmap != null) {
                    extractColorFromBitmap(bitmap)
                } else {
                    getDefaultColor()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                getDefaultColor()
            }
        }
    }
    
    /**
     * 从URL加载Bitmap
     */
    private suspend fun loadBitmapFromUrl(imageUrl: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                val bitmap = try {
                    connection.doInput = true
                    connection.connect()
                    connection.inputStream.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                } finally {
                    // Disconnecting in finally releases the connection even when connect or decode
                    // throws.
                    connection.disconnect()
                }
                
                // 如果图片太大，进行缩放
                if (bitmap != null && (bitmap.width > 200 || bitmap.height > 200)) {
                    // Both sides become exactly 200, ignoring aspect ratio, so a 1920x1080 image
                    // becomes 200x200; distortion doesn't change which colors dominate, and far
                    // fewer pixels are sampled.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false)
                    // createScaledBitmap may hand back the same instance, and recycling it would
                    // leave nothing to return.
                    if (scaledBitmap != bitmap) {
                        bitmap.recycle()
                    }
                    scaledBitmap
                } else {
                    bitmap
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
    
    /**
     * 从Bitmap中提取主要颜色
     */
    private fun extractColorFromBitmap(bitmap: Bitmap): Color {
        return try {
            val palette = Palette.from(bitmap).generate()
            
            // 按优先级尝试获取颜色
            val vibrantColor = palette.vibrantSwatch?.rgb
            val lightVibrantColor = palette.lightVibrantSwatch?.rgb
            val darkVibrantColor = palette.darkVibrantSwatch?.rgb
            val mutedColor = palette.mutedSwatch?.rgb
            val lightMutedColor = palette.lightMutedSwatch?.rgb
            val darkMutedColor = palette.darkMutedSwatch?.rgb
            // Each swatch is nullable because Palette may not find that profile; the chain below
            // prefers the three vibrant ones, then dominant, then muted.
            val dominantColor = palette.dominantSwatch?.rgb
            
            // 选择最合适的颜色
            val selectedColor = vibrantColor 
                ?: lightVibrantColor 
                ?: darkVibrantColor 
                ?: dominantColor 
                ?: mutedColor 
                ?: lightMutedColor 
                ?: darkMutedColor 
                ?: getDefaultColor().toArgb()
            
            // 降低饱和度，适合作为边框
            val adjustedColor = adjustColorForBorder(selectedColor)
            
            Color(adjustedColor)
        } catch (e: Exception) {
            e.printStackTrace()
            getDefaultColor()
        } finally {
            // Recycled on every path, so the bitmap is unusable once this returns.
            bitmap.recycle()
        }
    }
    
    /**
     * 调整颜色用于边框显示
     * 降低饱和度，使颜色更柔和
     */
    private fun adjustColorForBorder(color: Int): Int {
        val hsv = FloatArray(3)
        // HSV conversion drops alpha, and HSVToColor returns an opaque color.
        android.graphics.Color.colorToHSV(color, hsv)
        
        // hsv[0] = 色相 (0-360)
        // hsv[1] = 饱和度 (0-1)
        // hsv[2] = 明度 (0-1)
        
        // 降低饱和度到 0.3，使颜色更柔和
        if (hsv[1] > 0.3f) {
            hsv[1] = 0.3f
        } else if (hsv[1] < 0.1f) {
            // 如果饱和度太低，稍微提高一点
            hsv[1] = 0.1f
        }
        
        // 将明度限制在 0.6 到 0.9 之间
        if (hsv[2] < 0.6f) {
            // Brightness is forced into 0.6–0.9, so a pure black source (0, 0, 0) ends up at
            // saturation 0.1 and value 0.6, a faint reddish gray since hue stays 0.
            hsv[2] = 0.6f
        } else if (hsv[2] > 0.9f) {
            hsv[2] = 0.9f
        }
        
        // Example: pure red FF0000 is HSV (0, 1, 1), clamped to (0, 0.3, 0.9), giving roughly RGB
        // (230, 161, 161).
        return android.graphics.Color.HSVToColor(hsv)
    }
    
    /**
     * 获取默认颜色（用于提取失败时）
     */
    private fun getDefaultColor(): Color {
        // 默认颜色 #7514FF
        return Color(0xFF7514FF)
    }
    
    /**
     * 计算两个颜色之间的距离（用于颜色比较）
     */
    private fun colorDistance(color1: Int, color2: Int): Double {
        val r1 = android.graphics.Color.red(color1)
        val g1 = android.graphics.Color.green(color1)
        val b1 = android.graphics.Color.blue(color1)
        val r2 = android.graphics.Color.red(color2)
        val g2 = android.graphics.Color.green(color2)
        val b2 = android.graphics.Color.blue(color2)
        
        val rDiff = r1 - r2
        val gDiff = g1 - g2
        val bDiff = b1 - b2
        
        // Plain Euclidean distance in RGB space; black versus white gives sqrt(3 × 255²) ≈ 441.7,
        // the largest possible value.
        return Math.sqrt(
            (rDiff * rDiff + gDiff * gDiff + bDiff * bDiff).toDouble()
        )
    }
}
