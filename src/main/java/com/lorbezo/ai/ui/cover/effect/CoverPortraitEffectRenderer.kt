/*
 * Builds a cover's portrait layer, optionally surrounding the subject's opaque pixels with a
 * colored band. defaultOutlineParams sizes the stroke from the portrait's shorter side, and
 * renderPortraitLayer takes those params and dispatches on the effect and outline kind. The smooth
 * and left-offset styles stamp a tinted alpha mask around a ring of offsets. The tear and rough
 * styles build a chamfer distance field on a downscaled alpha mask, threshold it with seeded hash
 * noise, and scale the band back up. Each drawing path finishes by painting the untouched portrait
 * over the band, and nothing is kept between calls.
 */
package com.lorbezo.ai.ui.cover.effect

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import com.lorbezo.ai.ui.cover.effect.CoverPortraitEffect.Outline
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders the portrait layer of a cover. [CoverPortraitEffect.PersonFront] may add an outline around the
 * subject's silhouette; [Outline.None] and [CoverPortraitEffect.PersonBehind] return the portrait unchanged.
 */
object CoverPortraitEffectRenderer {

    /**
     * Default outline thickness **in output pixels**, derived from the shorter side of the portrait.
     */
    fun defaultOutlineParams(
        portrait: Bitmap,
        outline: Outline,
    ): OutlineParams {
        // The base is 2% of the shorter side, truncated and clamped to 10..40 px. A 1080x1920
        // portrait gives 21.6 → 21, a 300 px side gives 6 → 10, and a 3000 px side gives 60 → 40.
        val base = (minOf(portrait.width, portrait.height).toFloat().coerceAtLeast(1f) * 0.02f)
            .toInt()
            .coerceIn(10, 40)
        // With base 21: Smooth gets 21; TearPaper gets 26 (21*1.25) with soft edge 7
        // (21*0.35=7.35, kept in 2..14); Rough gets 25; LeftOffset gets 15, never below 4. None
        // yields all zeros.
        return when (outline) {
            is Outline.None -> OutlineParams(0, 0, 0)
            is Outline.Smooth -> OutlineParams(base, Color.WHITE, 0)
            is Outline.TearPaper -> OutlineParams(
                (base * 1.25f).toInt().coerceAtLeast(base),
                Color.WHITE,
                (base * 0.35f).toInt().coerceIn(2, 14),
            )
            is Outline.Rough -> OutlineParams((base * 1.2f).toInt().coerceAtLeast(base), Color.WHITE, 0)
            is Outline.LeftOffset -> OutlineParams((base * 0.75f).toInt().coerceAtLeast(4), Color.WHITE, 0)
        }
    }

    /**
     * PersonBehind and Outline.None hand back the same portrait instance, while every outline case
     * returns a new bitmap of the portrait's size. Recycling the result can therefore recycle the
     * input.
     */
    fun renderPortraitLayer(
        portrait: Bitmap,
        effect: CoverPortraitEffect,
        outlineParams: OutlineParams,
    ): Bitmap {
        return when (effect) {
            is CoverPortraitEffect.PersonBehind -> portrait
            is CoverPortraitEffect.PersonFront -> when (effect.outline) {
                is Outline.None -> portrait
                is Outline.Smooth -> renderSmoothOutline(portrait, outlineParams)
                is Outline.TearPaper -> renderTearOutline(portrait, outlineParams)
                is Outline.Rough -> renderRoughOutline(portrait, outlineParams)
                is Outline.LeftOffset -> renderLeftOffsetOutline(portrait, outlineParams)
            }
        }
    }

    /** Stamps the tinted alpha mask at evenly spaced points on a circle of stroke radius, then draws the portrait on top. */
    private fun renderSmoothOutline(base: Bitmap, params: OutlineParams): Bitmap {
        val w = base.width
        val h = base.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // extractAlpha gives an alpha-only copy, and the SRC_IN filter paints each stamp in
        // strokeColor with the mask's coverage. The band therefore takes the silhouette's shape
        // but not its colors.
        val src = base.extractAlpha()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(params.strokeColor, PorterDuff.Mode.SRC_IN)
        }
        val sr = Rect(0, 0, src.width, src.height)
        val r0 = Rect(0, 0, out.width, out.height)
        // The radius is at least 1, so a zero stroke width still draws a 1 px band.
        val n = maxOf(1, params.strokeWidthPx)
        // The stamp count grows with the radius so neighbouring stamps stay close. n=21 gives 42
        // stamps 2π/42 apart, and any n up to 6 uses 12 stamps.
        val ring = maxOf(12, n * 2)
        val step = 2.0 * Math.PI / ring
        for (i in 0 until ring) {
            // toInt truncates toward zero, so offsets are whole pixels within -n..n. Stamps pushed
            // past the bitmap edges are clipped by the canvas.
            val dx = (n * cos(i * step)).toInt()
            val dy = (n * sin(i * step)).toInt()
            // The Rect is copied each time because offset mutates it in place.
            val dst = Rect(r0)
            dst.offset(dx, dy)
            canvas.drawBitmap(src, sr, dst, paint)
        }
        // The original is drawn last at 0,0, so it covers the stamps inside the silhouette and
        // only the band outside it stays visible.
        canvas.drawBitmap(base, 0f, 0f, null)
        return out
    }

    /**
     * Same ring sampling as [Outline.Smooth], but the whole ring is shifted left by a bit more than the
     * stroke width, so the band shows mostly on the left side of the silhouette.
     */
    private fun renderLeftOffsetOutline(base: Bitmap, params: OutlineParams): Bitmap {
        val w = base.width
        val h = base.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val src = base.extractAlpha()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(params.strokeColor, PorterDuff.Mode.SRC_IN)
        }
        val sr = Rect(0, 0, src.width, src.height)
        val n = maxOf(1, params.strokeWidthPx)
        // wideDx is at least n+2 and ring offsets never exceed n, so every stamp lands at least 2
        // px left of the portrait. With n=15, wideDx=max(18,17)=18, and stamps shift left by 3 to
        // 33 px.
        val wideDx = (n * 1.2f).toInt().coerceAtLeast(n + 2)
        // The destination matches the mask's size and is only moved, so drawBitmap does no
        // scaling.
        val r0 = Rect(-wideDx, 0, out.width - wideDx, out.height)
        val ring = maxOf(12, n * 2)
        val step = 2.0 * Math.PI / ring
        for (i in 0 until ring) {
            val dx = (n * cos(i * step)).toInt()
            val dy = (n * sin(i * step)).toInt()
            val dst = Rect(r0)
            dst.offset(dx, dy)
            canvas.drawBitmap(src, sr, dst, paint)
        }
        canvas.drawBitmap(base, 0f, 0f, null)
        return out
    }

    /**
     * Torn-paper outline with noisy edges and short stems. Processed on a copy downscaled to at most
     * 480px on the longest side, then scaled back up.
     */
    private fun renderTearOutline(base: Bitmap, params: OutlineParams): Bitmap {
        val w = base.width
        val h = base.height
        // A zero-sized input is returned as is, before the division and allocations below.
        if (w <= 0 || h <= 0) return base
        // Because scale is at least 1, large portraits are shrunk and small ones are processed at
        // full size. 1080x1920 gives scale 4 and a 270x480 work grid, while 400x300 gives scale 1.
        val scale = (maxOf(w, h).toFloat() / MAX_TEAR_PROCESS_PX).coerceAtLeast(1f)
        val pw = (w / scale).toInt().coerceAtLeast(1)
        val ph = (h / scale).toInt().coerceAtLeast(1)
        var scaled = base.extractAlpha()
        // Only the alpha copy is rescaled, and only when the size actually changes.
        if (pw != scaled.width || ph != scaled.height) {
            scaled = Bitmap.createScaledBitmap(scaled, pw, ph, true)
        }
        val pixels = IntArray(pw * ph)
        scaled.getPixels(pixels, 0, pw, 0, 0, pw, ph)
        // The stroke is converted to work-grid pixels with a floor of 3, so width 26 at scale 4
        // becomes 6.
        val strokePx = maxOf(3, (params.strokeWidthPx / scale).toInt())
        // The seed mixes width, height and byteCount into 31 non-negative bits. Inputs with equal
        // values for all three get the same noise pattern, so repeated calls give identical
        // outlines.
        val seed = (w * 1L * 1315423911L + h * 1L * 2654435761L + base.byteCount * 97L) and 0x7fffffffL

        // Only alpha above 10 counts as subject, so faint edge pixels produced by scaling do not
        // count as inside.
        val insideMask = BooleanArray(pw * ph) { (pixels[it] ushr 24 and 0xFF) > 10 }

        // Two-pass chamfer distance from the silhouette.
        val dt = FloatArray(pw * ph) { if (insideMask[it]) 0f else 1e6f }
        // The forward pass takes distances from the left, up and both upper diagonals at cost 1 or
        // 1.414, and the backward pass uses the mirrored neighbours. Together they approximate
        // Euclidean distance in work pixels. With no subject pixels every value stays 1e6, no band
        // is drawn, and the portrait is drawn over a blank layer.
        for (y in 0 until ph) {
            for (x in 0 until pw) {
                val indx = y * pw + x
                if (insideMask[indx]) continue
                if (x > 0) dt[indx] = minOf(dt[indx], dt[indx - 1] + 1f)
                if (y > 0) dt[indx] = minOf(dt[indx], dt[indx - pw] + 1f)
                if (x > 0 && y > 0) dt[indx] = minOf(dt[indx], dt[(y - 1) * pw + x - 1] + 1.414f)
                if (x < pw - 1 && y > 0) dt[indx] = minOf(dt[indx], dt[(y - 1) * pw + x + 1] + 1.414f)
            }
        }
        for (y in ph - 1 downTo 0) {
            for (x in pw - 1 downTo 0) {
                val indx = y * pw + x
                if (insideMask[indx]) continue
                if (x < pw - 1) dt[indx] = minOf(dt[indx], dt[indx + 1] + 1f)
                if (y < ph - 1) dt[indx] = minOf(dt[indx], dt[indx + pw] + 1f)
                if (x < pw - 1 && y < ph - 1) dt[indx] = minOf(dt[indx], dt[(y + 1) * pw + x + 1] + 1.414f)
                if (x > 0 && y < ph - 1) dt[indx] = minOf(dt[indx], dt[(y + 1) * pw + x - 1] + 1.414f)
            }
        }

        // With strokePx 6, the band test runs only for 4.5 < t < 15, and pixels at t ≤ 4.5 stay
        // clear next to the silhouette.
        val baseRimMax = strokePx.toFloat()
        val eaterInner = baseRimMax * 0.75f
        val eaterOuter = (baseRimMax * 2.5f).toInt()
        val tearPixels = IntArray(pw * ph)
        for (y in 0 until ph) {
            for (x in 0 until pw) {
                val indx = y * pw + x
                val t = dt[indx]
                if (t <= eaterInner || t >= eaterOuter) continue
                // tearNoise lies in -1..1; it is remapped to 0..1 and squared, so the reach
                // 1.6*6*n² spans 0 to 9.6 px past eaterInner. Squaring makes thin stretches more
                // common than wide ones, and the maximum reach of 4.5+9.6=14.1 stays below
                // eaterOuter.
                val n = tearNoise(seed, x.toFloat(), y.toFloat())
                val n0to1 = (n * 0.5f + 0.5f).coerceIn(0f, 1f)
                val irregularEdge = 1.6f * baseRimMax * n0to1 * n0to1
                if (t - eaterInner <= irregularEdge) {
                    // Unset entries stay 0, which equals Color.TRANSPARENT; the edge tests in the
                    // stem pass rely on that.
                    tearPixels[indx] = params.strokeColor
                }
            }
        }

        val tearMask = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        tearMask.setPixels(tearPixels, 0, pw, 0, 0, pw, ph)
        val result = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The black tint turns each mask stamp into shadow, and the alpha is set per ring below.
        val smearPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        }
        // For baseRimMax 6, maxRim is 3.3 and passOffset is 0.6. The ring radii are then 0.825,
        // 1.815 and 3.3 px over 36 stamps, all nudged right and down by 0.6.
        val maxRim = maxOf(2f, baseRimMax * 0.55f)
        val passOffset = maxOf(0.5f, 0.1f * baseRimMax)

        // (radius fraction, alpha, sample count) per shadow ring
        val smearRings = arrayOf(
            Triple(0.25f, 22, 10),
            Triple(0.55f, 13, 12),
            Triple(1.0f, 7, 14)
        )
        for ((ringFrac, alpha, count) in smearRings) {
            smearPaint.alpha = alpha
            val radius = maxRim * ringFrac
            for (i in 0 until count) {
                val angle = 2.0 * Math.PI * i / count.toDouble()
                val dx = radius * cos(angle).toFloat() + passOffset
                val dy = radius * sin(angle).toFloat() + passOffset
                canvas.drawBitmap(tearMask, dx, dy, smearPaint)
            }
        }

        val smearPixels = IntArray(pw * ph)
        result.getPixels(smearPixels, 0, pw, 0, 0, pw, ph)
        // This clears shadow that spread into the gap beside the silhouette; dt uses the same pw x
        // ph indexing as the result.
        for (i in smearPixels.indices) {
            if (dt[i] <= eaterInner) smearPixels[i] = Color.TRANSPARENT
        }
        result.setPixels(smearPixels, 0, pw, 0, 0, pw, ph)

        val tearPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // The soft edge is converted to work pixels with a 0.5 floor, so softEdgePx 7 at scale
            // 4 gives 1.75.
            val fillBlurRadius = maxOf(0.5f, (params.softEdgePx / scale).coerceAtLeast(0.5f))
            maskFilter = BlurMaskFilter(fillBlurRadius, BlurMaskFilter.Blur.NORMAL)
        }
        // The mask is drawn over its own shadow at zero offset.
        canvas.drawBitmap(tearMask, 0f, 0f, tearPaint)

        // The alpha is set after the color, so 210 replaces whatever alpha strokeColor carried.
        val stemPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = params.strokeColor
            strokeWidth = maxOf(0.6f, 0.09f * baseRimMax)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            alpha = 210
        }
        // The loop skips the one-pixel border so the four-neighbour reads stay in range.
        for (y in 1 until ph - 1) {
            for (x in 1 until pw - 1) {
                val i = y * pw + x
                if (tearPixels[i] == Color.TRANSPARENT) continue
                val isEdge = tearPixels[i - 1] == Color.TRANSPARENT ||
                    tearPixels[i + 1] == Color.TRANSPARENT ||
                    tearPixels[i - pw] == Color.TRANSPARENT ||
                    tearPixels[i + pw] == Color.TRANSPARENT
                // Stems grow only from band pixels that touch a transparent neighbour and touch no
                // subject pixel. Only a hash above 0.72 then lets a stem through.
                if (!isEdge || insideMask[i - 1] || insideMask[i + 1] ||
                    insideMask[i - pw] || insideMask[i + pw]
                ) continue
                val sparkNoise = tearHash(seed, x * 19, y * 19, seed + 5000L)
                if (sparkNoise <= 0.72f) continue

                // The gradient points toward the transparent neighbours. If only the right
                // neighbour is empty it is (1,0), giving angle 0 and a stem pointing right.
                // Opposite empty sides cancel, and if all four are empty the clamped magnitude
                // gives a zero vector, for which atan2 returns 0.
                val gradX = (if (tearPixels[i + 1] == Color.TRANSPARENT) 1f else 0f) -
                    (if (tearPixels[i - 1] == Color.TRANSPARENT) 1f else 0f)
                val gradY = (if (tearPixels[i + pw] == Color.TRANSPARENT) 1f else 0f) -
                    (if (tearPixels[i - pw] == Color.TRANSPARENT) 1f else 0f)
                val gradMag = sqrt(gradX * gradX + gradY * gradY).coerceAtLeast(0.001f)
                val outNx = gradX / gradMag
                val outNy = gradY / gradMag
                val flareAngle = atan2(outNy.toDouble(), outNx.toDouble()).toFloat()
                // Jitter spreads the angle by up to ±0.5 rad. Length runs from 0.06 to just under
                // 0.26 of baseRimMax, which is 0.36 to under 1.56 work px for a rim of 6.
                val jitter = (tearHash(seed, x * 29, y * 29, seed + 7000L) - 0.5f) * 1.0f
                val angle = flareAngle + jitter
                val hashVal = tearHash(seed, x * 23, y * 23, seed + 6000L)
                val length = (0.06f + hashVal * 0.2f) * baseRimMax
                val ex = x + cos(angle) * length
                val ey = y + sin(angle) * length
                canvas.drawLine(x.toFloat(), y.toFloat(), ex, ey, stemPaint)
            }
        }

        // Filtered upscaling back to output size also softens the band's hard pixel edges. The
        // portrait then goes on top, as in the smooth path.
        val upscaled = if (pw == w && ph == h) {
            result
        } else {
            Bitmap.createScaledBitmap(result, w, h, true)
        }
        val combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val finalCanvas = Canvas(combined)
        finalCanvas.drawBitmap(upscaled, 0f, 0f, null)
        finalCanvas.drawBitmap(base, 0f, 0f, null)
        return combined
    }

    /** Bilinear value noise over the hash lattice, with smoothstep interpolation. */
    private fun smoothNoise(seed: Long, x: Float, y: Float, scale: Float, salt: Long): Float {
        val sx = x * scale
        val sy = y * scale
        val x0 = floor(sx).toInt()
        val y0 = floor(sy).toInt()
        val fx = sx - x0
        val fy = sy - y0
        // The smoothstep weights 3f²−2f³ give a flat slope at lattice points. scale is cells per
        // pixel, so 0.025 means 40 px cells.
        val ux = fx * fx * (3f - 2f * fx)
        val uy = fy * fy * (3f - 2f * fy)
        // Corner hashes are keyed by seed + salt, so each salt gives an independent lattice.
        val s = seed + salt
        val a = tearHash(seed, x0, y0, s)
        val b = tearHash(seed, x0 + 1, y0, s)
        val c = tearHash(seed, x0, y0 + 1, s)
        val d = tearHash(seed, x0 + 1, y0 + 1, s)
        // The weights sum to 1 and each hash is below 1, so the blend stays in 0..1.
        return a * (1f - ux) * (1f - uy) + b * ux * (1f - uy) + c * (1f - ux) * uy + d * ux * uy
    }

    /**
     * Sums octaves with 40, about 14 and about 4.5 px cells, plus a per-pixel hash, weighted 1.1,
     * 0.5, 0.3 and 0.15. Each term is centred to -1..1, so the sum spans ±2.05, and dividing by
     * 2.05 keeps the result in -1..1.
     */
    private fun tearNoise(seed: Long, x: Float, y: Float): Float {
        var n = 0f
        n += smoothNoise(seed, x, y, 0.025f, 0) * 2f - 1f
        n *= 1.1f
        n += (smoothNoise(seed, x, y, 0.07f, 1000) * 2f - 1f) * 0.5f
        n += (smoothNoise(seed, x, y, 0.22f, 2000) * 2f - 1f) * 0.3f
        n += (tearHash(seed, x.toInt(), y.toInt(), seed + 3000) * 2f - 1f) * 0.15f
        n /= 2.05f
        return n
    }

    /** Rough outline — processed on a downscaled copy like the tear outline. */
    private fun renderRoughOutline(base: Bitmap, params: OutlineParams): Bitmap {
        val w = base.width
        val h = base.height
        // This uses the same early exit, scaling and seed scheme as the tear outline.
        if (w <= 0 || h <= 0) return base
        val scale = (maxOf(w, h).toFloat() / MAX_ROUGH_PROCESS_PX).coerceAtLeast(1f)
        val pw = (w / scale).toInt().coerceAtLeast(1)
        val ph = (h / scale).toInt().coerceAtLeast(1)
        var scaled = base.extractAlpha()
        if (pw != scaled.width || ph != scaled.height) {
            scaled = Bitmap.createScaledBitmap(scaled, pw, ph, true)
        }
        val pixels = IntArray(pw * ph)
        scaled.getPixels(pixels, 0, pw, 0, 0, pw, ph)
        // The stroke floor here is 4 work pixels, so width 25 at scale 4 becomes 6.
        val strokeWidthPx = maxOf(4, (params.strokeWidthPx / scale).toInt())
        val seed = (w * 1L * 1315423911L + h * 1L * 2654435761L + base.byteCount * 97L) and 0x7fffffffL

        val insideMask = BooleanArray(pw * ph) { (pixels[it] ushr 24 and 0xFF) > 10 }

        // Two-pass chamfer distance from the silhouette.
        val dt = FloatArray(pw * ph) { if (insideMask[it]) 0f else 1e6f }
        // This is the same two-pass chamfer distance as the tear outline, with the same 1e6 result
        // when the mask is empty.
        for (y in 0 until ph) {
            for (x in 0 until pw) {
                val indx = y * pw + x
                if (insideMask[indx]) continue
                if (x > 0) dt[indx] = minOf(dt[indx], dt[indx - 1] + 1f)
                if (y > 0) dt[indx] = minOf(dt[indx], dt[indx - pw] + 1f)
                if (x > 0 && y > 0) dt[indx] = minOf(dt[indx], dt[(y - 1) * pw + x - 1] + 1.414f)
                if (x < pw - 1 && y > 0) dt[indx] = minOf(dt[indx], dt[(y - 1) * pw + x + 1] + 1.414f)
            }
        }
        for (y in ph - 1 downTo 0) {
            for (x in pw - 1 downTo 0) {
                val indx = y * pw + x
                if (insideMask[indx]) continue
                if (x < pw - 1) dt[indx] = minOf(dt[indx], dt[indx + 1] + 1f)
                if (y < ph - 1) dt[indx] = minOf(dt[indx], dt[indx + pw] + 1f)
                if (x < pw - 1 && y < ph - 1) dt[indx] = minOf(dt[indx], dt[(y + 1) * pw + x + 1] + 1.414f)
                if (x > 0 && y < ph - 1) dt[indx] = minOf(dt[indx], dt[(y + 1) * pw + x - 1] + 1.414f)
            }
        }

        // For stroke 6: innerMargin is 2, fadeInner is 2+5.1=7.1, fadeOuter is 2+6.3=8.3, and
        // samplingOuter is 9. Pixels between 2 and 7.1 get density 0.99, density falls
        // quadratically to zero at 8.3, and 8.3..9 is dropped by the zero check.
        val innerMargin = maxOf(2f, strokeWidthPx * 0.3f)
        val fadeInner = innerMargin + maxOf(2f, strokeWidthPx * 0.85f)
        val fadeOuter = innerMargin + strokeWidthPx * 1.05f
        val samplingOuter = (fadeOuter + 1f).toInt()

        val roughPixels = IntArray(pw * ph)
        val c = params.strokeColor
        for (y in 0 until ph) {
            for (x in 0 until pw) {
                val indx = y * pw + x
                val t = dt[indx]
                if (t <= innerMargin || t >= samplingOuter) continue
                val edgeDensity = when {
                    t <= fadeInner -> 0.99f
                    else -> {
                        val f = 1f - ((t - fadeInner) / (fadeOuter - fadeInner)).coerceIn(0f, 1f)
                        0.99f * f * f
                    }
                }
                if (edgeDensity <= 0f) continue

                // Coarse noise changes only once per 3x3 block, while fine noise changes every
                // pixel. At full density the threshold runs from about 0.92 to 1, so most pixels
                // fill with sparse holes, and the fading zone thins out.
                val coarseX = (x / 3) * 31
                val coarseY = (y / 3) * 31
                val fineNoise = roughHash(x * 17, y * 17, seed + 100L)
                val coarseNoise = roughHash(coarseX, coarseY, seed + 200L)
                val threshold = ((0.93f + 0.12f * coarseNoise) * edgeDensity).coerceIn(0f, 1f)
                if (fineNoise < threshold) {
                    roughPixels[indx] = c
                }
            }
        }

        // Hard pixels are written straight into the bitmap; the only smoothing comes from the
        // filtered upscale.
        val result = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        result.setPixels(roughPixels, 0, pw, 0, 0, pw, ph)

        val upscaledRough = if (pw == w && ph == h) result else {
            Bitmap.createScaledBitmap(result, w, h, true)
        }
        val combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val finalCanvas = Canvas(combined)
        finalCanvas.drawBitmap(upscaledRough, 0f, 0f, null)
        finalCanvas.drawBitmap(base, 0f, 0f, null)
        return combined
    }

    /**
     * Hashes x, y and seed to 0..1 with a multiply-add masked to 31 bits, then xorshift and
     * multiply mixing. Dividing by 2^31 keeps the value below 1.
     */
    private fun roughHash(x: Int, y: Int, seed: Long): Float {
        var h = (x.toLong() * 374761393L + y.toLong() * 668265263L + seed) and 0x7fffffffL
        h = (h xor (h shr 13)) * 1274126177L and 0x7fffffffL
        h = h xor (h shr 16)
        return (h and 0x7fffffffL) / 2147483648.0f
    }

    /** Hash of (x, y, salt) mapped to [0, 1). */
    private fun tearHash(seed: Long, x: Int, y: Int, salt: Long = seed): Float {
        // Uses the same mixing as roughHash, keyed by x, y and salt.
        var h = (x.toLong() * 374761393L + y.toLong() * 668265263L + salt) and 0x7fffffffL
        h = (h xor (h shr 13)) * 1274126177L and 0x7fffffffL
        h = h xor (h shr 16)
        return (h and 0x7fffffffL) / 2147483648.0f
    }

    /** Outline stroke settings in output pixels. */
    data class OutlineParams(
        val strokeWidthPx: Int,
        val strokeColor: Int,
        /** Blur radius for the tear outline's soft fill edge. */
        val softEdgePx: Int,
    )

    /** Tear/rough process the mask on a bitmap whose long side is capped at this size, then scale up. */
    private const val MAX_TEAR_PROCESS_PX = 480f
    /**
     * This is a separate constant from the tear cap, so the rough pass's work resolution can
     * change without affecting the tear outline.
     */
    private const val MAX_ROUGH_PROCESS_PX = 480f
}
