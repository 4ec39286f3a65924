package com.lorbezo.ai.ui.compose.unit

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * int com dp
 */
inline val Int.xdfDp: Dp
    @Composable get() = this.dp


/**
 * float com dp
 */
inline val Float.xdfDp: Dp
    @Composable get() = this.dp


/**
 * double com dp
 */
inline val Double.xdfDp: Dp
    /**
     * Converted to float first because Dp stores a Float.
     */
    @Composable get() = this.toFloat().dp

/**
 * int com sp
 */
inline val Int.xdfSp: TextUnit
    @Composable get() = with(LocalDensity.current) {
        // Going through dp cancels the user's font scale, so the text keeps the same pixel size as
        // this many dp at any font setting.
        this@xdfSp.dp.toSp()
    }


/**
 * float com sp
 */
inline val Float.xdfSp: TextUnit
    @Composable get() = with(LocalDensity.current) {
        this@xdfSp.dp.toSp()
    }


/**
 * Double com sp
 */
inline val Double.xdfSp: TextUnit
    @Composable get() = with(LocalDensity.current) {
        this@xdfSp.toFloat().dp.toSp()
    }

/**
 * dp com px float
 */
inline val Dp.toPxFloat: Float
    @Composable get() = with(LocalDensity.current) {
        this@toPxFloat.toPx()
    }

/**
 * dp com px int
 */
inline val Dp.toPxInt: Int
    /**
     * Truncates toward zero rather than rounding, so 2.7px becomes 2.
     */
    @Composable get() = this.toPxFloat.toInt()



/**
 * int px com dp
 */
inline val Int.px2Dp: Dp
    @Composable get() = with(LocalDensity.current) {
        this@px2Dp.toDp()
    }


/**
 * float px com dp
 */
inline val Float.px2Dp: Dp
    @Composable get() = with(LocalDensity.current) {
        this@px2Dp.toDp()
    }
