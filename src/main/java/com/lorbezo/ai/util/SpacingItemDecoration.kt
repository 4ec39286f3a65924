/*
 * Gives every RecyclerView item the same left, right, top and bottom offsets in pixels, whatever
 * its position.
 */
package com.lorbezo.ai.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
        private val leftsSace: Int? = 0,
        private val rightSpace: Int? = 0,
        private val topSpace: Int? = 0,
        private val bottomSpace: Int? = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
    ) {

        // A null argument counts as 0. Neighbouring offsets add up, so top 8 and bottom 8 leave 16
        // pixels between rows.
        outRect.left = leftsSace ?:0
        outRect.right = rightSpace?:0
        outRect.bottom = bottomSpace?:0
        outRect.top = topSpace?:0
    }
}
