/*
 * Top-level Compose corner shapes, each built once and shared by every composable that reads it.
 * Single-radius values round all four corners equally. The others pass four radii in the order
 * topStart, topEnd, bottomEnd, bottomStart. Because start and end follow layout direction, the
 * left and right shapes are mirrored in right-to-left layouts.
 */
package com.lorbezo.ai.ui.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * A zero radius gives square corners, for places that require a Shape but want no rounding.
 */
val rounded0dp = RoundedCornerShape(0.dp)
val rounded1dp = RoundedCornerShape(1.dp)
val rounded2dp = RoundedCornerShape(2.dp)
val rounded3dp = RoundedCornerShape(3.dp)
val rounded4dp = RoundedCornerShape(4.dp)
val rounded5dp = RoundedCornerShape(5.dp)
val rounded6dp = RoundedCornerShape(6.dp)
val rounded7dp = RoundedCornerShape(7.dp)
val rounded8dp = RoundedCornerShape(8.dp)
val rounded9dp = RoundedCornerShape(9.dp)
val rounded10dp = RoundedCornerShape(10.dp)
val rounded11dp = RoundedCornerShape(11.dp)
val rounded12dp = RoundedCornerShape(12.dp)
val rounded13dp = RoundedCornerShape(13.dp)
val rounded14dp = RoundedCornerShape(14.dp)
val rounded15dp = RoundedCornerShape(15.dp)
val rounded16dp = RoundedCornerShape(16.dp)
val rounded17dp = RoundedCornerShape(17.dp)
val rounded18dp = RoundedCornerShape(18.dp)
val rounded19dp = RoundedCornerShape(19.dp)
val rounded20dp = RoundedCornerShape(20.dp)
val rounded21dp = RoundedCornerShape(21.dp)
val rounded22dp = RoundedCornerShape(22.dp)
/**
 * Only the radii listed here exist (there is no rounded23dp, for instance), so a new radius needs
 * its own value.
 */
val rounded24dp = RoundedCornerShape(24.dp)
val rounded25dp = RoundedCornerShape(25.dp)
val rounded26dp = RoundedCornerShape(26.dp)
val rounded27dp = RoundedCornerShape(27.dp)
val rounded28dp = RoundedCornerShape(28.dp)
val rounded30dp = RoundedCornerShape(30.dp)
val rounded31dp = RoundedCornerShape(31.dp)
val rounded32dp = RoundedCornerShape(32.dp)
val rounded34dp = RoundedCornerShape(34.dp)
val rounded36dp = RoundedCornerShape(36.dp)
val rounded38dp = RoundedCornerShape(38.dp)
val rounded40dp = RoundedCornerShape(40.dp)
val rounded41dp = RoundedCornerShape(41.dp)
val rounded44dp = RoundedCornerShape(44.dp)
val rounded45dp = RoundedCornerShape(45.dp)
val rounded46dp = RoundedCornerShape(46.dp)
val rounded48dp = RoundedCornerShape(48.dp)
val rounded52dp = RoundedCornerShape(52.dp)
val rounded62dp = RoundedCornerShape(62.dp)

/**
 * The radii 0, 3, 3, 0 round only topEnd and bottomEnd, which is the right side in left-to-right
 * layouts. The leftHalf values below round the start side instead.
 */
val rightHalfRounded3dp = RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp)
val leftHalfRounded4dp = RoundedCornerShape(4.dp, 0.dp, 0.dp, 4.dp)
val leftHalfRounded5dp = RoundedCornerShape(5.dp, 0.dp, 0.dp, 5.dp)
val rightHalfRounded4dp = RoundedCornerShape(0.dp, 4.dp, 4.dp, 0.dp)
val rightHalfRounded5dp = RoundedCornerShape(0.dp, 5.dp, 5.dp, 0.dp)
val leftHalfRounded7dp = RoundedCornerShape(7.dp, 0.dp, 0.dp, 7.dp)
val leftHalfRounded8dp = RoundedCornerShape(8.dp, 0.dp, 0.dp, 8.dp)
val leftHalfRounded12dp = RoundedCornerShape(12.dp, 0.dp, 0.dp, 12.dp)
val leftHalfRounded20dp = RoundedCornerShape(20.dp, 0.dp, 0.dp, 20.dp)
val rightHalfRounded7dp = RoundedCornerShape(0.dp, 7.dp, 7.dp, 0.dp)
val rightHalfRounded8dp = RoundedCornerShape(0.dp, 8.dp, 8.dp, 0.dp)
/**
 * The topHalf shapes round topStart and topEnd and keep the bottom square, as with (4, 4, 0, 0).
 * The bottomHalf shapes do the reverse.
 */
val topHalfRounded4dp = RoundedCornerShape(4.dp, 4.dp, 0.dp, 0.dp)
val topHalfRounded8dp = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp)
val bottomHalfRounded4dp = RoundedCornerShape(0.dp, 0.dp, 4.dp, 4.dp)
val bottomHalfRounded8dp = RoundedCornerShape(0.dp, 0.dp, 8.dp, 8.dp)
val bottomHalfRounded12dp = RoundedCornerShape(0.dp, 0.dp, 12.dp, 12.dp)
val topHalfRounded10dp = RoundedCornerShape(10.dp, 10.dp, 0.dp, 0.dp)
val topHalfRounded12dp = RoundedCornerShape(12.dp, 12.dp, 0.dp, 0.dp)
val topHalfRounded16dp = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
val bottomHalfRounded20dp = RoundedCornerShape(0.dp, 0.dp, 20.dp, 20.dp)
val topHalfRounded24dp = RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp)
val bottomHalfRounded24dp = RoundedCornerShape(0.dp, 0.dp, 24.dp, 24.dp)
val topHalfRounded28dp = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)
val rightHalfRounded24dp = RoundedCornerShape(0.dp, 24.dp, 24.dp, 0.dp)
val rightHalfRounded40dp = RoundedCornerShape(0.dp, 40.dp, 40.dp, 0.dp)
/**
 * Only bottomStart is rounded here. The next two round just topEnd and just bottomEnd.
 */
val leftBottomRounded4dp = RoundedCornerShape(0.dp, 0.dp, 0.dp, 4.dp)
val rightTopRounded8dp = RoundedCornerShape(0.dp, 8.dp, 0.dp, 0.dp)
val rightBottomRounded8dp = RoundedCornerShape(0.dp, 0.dp, 8.dp, 0.dp)
/**
 * The radii alternate diagonally: topStart and bottomEnd get 20dp, while topEnd and bottomStart
 * get 4dp.
 */
val leftTopRightBottomRounded4dp = RoundedCornerShape(20.dp, 4.dp, 20.dp, 4.dp)
/**
 * This uses the same diagonal pattern, with 14dp on topStart and bottomEnd and 3dp on the other
 * two corners.
 */
val leftTopRightBottomRounded3dp = RoundedCornerShape(14.dp, 3.dp, 14.dp, 3.dp)
/**
 * Only topEnd and bottomStart are rounded, by 8dp, so the opposite diagonal stays square.
 */
val leftBottomRightTopRounded8dp = RoundedCornerShape(0.dp, 8.dp, 0.dp, 8.dp)
