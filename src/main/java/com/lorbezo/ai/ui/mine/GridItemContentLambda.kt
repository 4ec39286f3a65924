/*
 * Draws one age option of a lazy grid as a pill whose look depends on whether selectedAge holds
 * that option's id. Reading selectedAge.value during composition subscribes the item to that
 * state, so a change recomposes it. Clicks are passed on to the view model's updateSelectedAge.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorbezo.ai.bean.AgeOption
import com.lorbezo.ai.mine.InterestPreferencesViewModel
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

// 对于 itemContent lambda
class GridItemContentLambda(
    private val items: List<AgeOption>,
    private val selectedAge: State<String?>,
    private val viewModel: InterestPreferencesViewModel
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid and must be within items, or the list lookup throws.
        val option = items[index]
        // Worked case: with selectedAge "25" and option.id "25" this is true, giving white
        // SemiBold text on the accent fill with no visible outline. Any other value gives dark
        // text, normal weight, a transparent fill and a 1dp outline.
        val isSelected = selectedAge.value == option.id

        val textColor = if (isSelected) Color.White else Color(0xFF1B243E)
        // Background and border are applied before padding, so the fill and outline enclose the
        // 9dp vertical padding as well as the text.
        val backgroundColor = if (isSelected) {
            Color(0xFF7514FF)
        } else {
            Color.Transparent
        }
        // Both states share the 26dp shape, so the pill's outline stays the same when toggled. A
        // null showText renders an empty pill. Clicking only calls updateSelectedAge; the highlight
        // changes once selectedAge reflects it.
        Text(
            text = option.showText ?: "",
            modifier = Modifier
                .fillMaxWidth()
                .background(backgroundColor, RoundedCornerShape(26.dp)) // 统一圆角26dp
                .border(
                    width = if (isSelected) 0.dp else 1.dp,
                    color = if (isSelected) Color.Transparent else Color(0xFF6E5898),
                    shape = RoundedCornerShape(26.dp) // 统一圆角26dp
                )
                .padding(vertical = 9.dp, horizontal = 0.dp)
                .clickableNoIndication(
                    onClick = { viewModel.updateSelectedAge(option.id) } // 使用 option.id 作为选中值
                ),
            color = textColor,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}
