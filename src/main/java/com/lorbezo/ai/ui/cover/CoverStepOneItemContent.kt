/*
 * Draws one cover template tile in a lazy grid. The image at items[index] is cropped to fill a
 * rounded box, a border marks the tile when selectedIndex equals index, and a tap passes index to
 * the shared view model's updateSelectedTemplate. The tile holds no selection state of its own: it
 * only reads selectedIndex and reports taps.
 */
package com.lorbezo.ai.ui.cover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.border
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

@Composable
internal fun LazyGridItemScope.CoverStepOneItemContent(
    items: List<CoverTemplate>,
    index: Int,
    selectedIndex: State<Int?>,
    sharedViewModel: CoverDesignSharedViewModel
) {
    val item = items[index]
    // Reading selectedIndex.value here makes the tile recompose when the selection changes, and a
    // null selection matches no tile.
    val isSelected = selectedIndex.value == index
    // Unselected tiles get a zero-width transparent border, so only the selected tile shows the 2
    // dp outline.
    val modifier = Modifier
        .aspectRatio(0.7521008f)
        .clip(RoundedCornerShape(4.0f.dp))
        .border(
            width = if (isSelected) 2.0f.dp else 0.0f.dp,
            color = if (isSelected) Color(4285863167L) else Color.Transparent,
            shape = RoundedCornerShape(4.0f.dp)
        )
        .clickableNoIndication(onClick = {
            sharedViewModel.updateSelectedTemplate(index)
        })
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = item.imgUrl,
            contentDescription = item.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
