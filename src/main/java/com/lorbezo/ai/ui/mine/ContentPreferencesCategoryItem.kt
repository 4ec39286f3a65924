/*
 * Renders one cell of a lazy grid of content categories: it looks up the category by index and
 * styles it by whether its id is in the selected set. Selected cells get a shadow, a white fill, a
 * colored border and a fading bar under the name, while unselected cells stay flat grey. A tap
 * builds a CategoryToggleAction from the current selection and runs it at once, so the view model,
 * not this item, changes the selection. The border color comes from the view model only when the
 * shared color map already holds the id.
 */
package com.lorbezo.ai.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lorbezo.ai.bean.CategoryInfo
import com.lorbezo.ai.mine.InterestPreferencesViewModel

/**
 * The selection set is a snapshot passed in, and the item reads it but never changes it.
 */
internal class ContentPreferencesCategoryItem(
    private val items: List<CategoryInfo>,
    private val selectedCategorySet: Set<String?>,
    private val viewModel: InterestPreferencesViewModel,
    private val categoryColors: State<Map<String, Color>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val category = items[index]
        // Membership uses the nullable id, so a category with a null id counts as selected only if
        // the set holds null.
        val isSelected = category.categoryId in selectedCategorySet
        // A null id becomes "" for the color lookup and the toggle.
        val categoryId = category.categoryId ?: ""
        // Reading categoryColors.value during composition makes this cell recompose when the map
        // changes, and an id missing from the map gets a transparent border and bar.
        val borderColor = if (categoryColors.value.containsKey(categoryId)) viewModel.getCategoryBorderColor(categoryId) else Color.Transparent
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSelected) Modifier.shadow(4.dp, RoundedCornerShape(12.dp)) else Modifier) //阴影
                .background(
                    color = if (isSelected) Color.White else Color(0xFFF5F6F9),
                    shape = RoundedCornerShape(12.dp)
                )
                .border(
                    width = if (isSelected) 1.dp else 0.dp,
                    color = if (isSelected) borderColor else Color.Transparent,
                    shape = RoundedCornerShape(12.dp)
                )
                .clip(RoundedCornerShape(12.dp))
                .clickable { CategoryToggleAction(selectedCategorySet.filterNotNull().toSet(), isSelected, categoryId, viewModel)() }
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(12.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon loads asynchronously and is scaled to fit the 40dp white box.
                AsyncImage(
                    model = category.icon,
                    contentDescription = category.categoryName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Box(modifier = Modifier.wrapContentSize(), contentAlignment = Alignment.TopStart) {
                if (isSelected) {
                    // The 62x4dp bar sits at the bottom-start of the name's box and is drawn
                    // before the Text, so the name paints over it. Its gradient runs from
                    // borderColor to fully transparent.
                    Box(modifier = Modifier
                        .padding(bottom = 2.dp)
                        .size(62.dp, 4.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    borderColor,
                                    borderColor.copy(0.0f)
                                )
                            ),
                        )
                        .align(Alignment.BottomStart))
                }
                Text(
                    text = category.categoryName ?: "",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF1B243E),
                )
            }
        }
    }
}
