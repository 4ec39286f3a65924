/*
 * Renders the first step of a picture-in-picture setup: a 44dp top bar with back and next actions,
 * laid over a two-column grid of template preview images. The chosen template lives in
 * PipDesignSharedViewModel. The screen collects it as state, writes it back through
 * updateSelectedTemplate when a card is tapped, and reads it again to decide whether the next
 * action may proceed. Navigation is left to the onBackClick and onPickMedia callbacks passed in by
 * the caller, and each template's key picks its preview image through a fixed mapping.
 */
package com.lorbezo.ai.ui.pip

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import com.lorbezo.ai.util.ToastUtil

@Composable
fun PipStepTemplateScreen(
    sharedViewModel: PipDesignSharedViewModel,
    onBackClick: () -> Unit,
    onPickMedia: () -> Unit
) {
    val context = LocalContext.current
    // Collecting as state recomposes the card borders and the next-button check whenever the
    // shared selection changes, including changes made through the same view model elsewhere.
    val selected by sharedViewModel.selectedTemplate.collectAsState()
    // remember keeps the same list instance across recompositions, so the grid is not handed a
    // fresh source on each pass.
    val templates = remember { PipTemplates.DEFAULT }

    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = painterResource(id = R.mipmap.icon_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(48.dp, 44.dp)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .clickable { onBackClick() },
                contentScale = ContentScale.Fit
            )
            Text(
                text = "选择画中画模板1/2",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF1B243E),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )

            // The next action fills the bar's height at the end edge, so its tap target spans the
            // full 44dp even though its label is small.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .clickableNoIndication {
                        // Going on requires a selection; with none, a short toast is shown and
                        // onPickMedia is not called.
                        if (selected == null) {
                            ToastUtil.showShortMessage(context, "请选择画中画模板")
                        } else {
                            onPickMedia()
                        }
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "下一步",
                    color = Color(0xFF1B243E),
                    fontSize = 14.sp
                )
            }
        }

        // The top padding equals the bar's 44dp height, so the grid starts just below the bar
        // inside the same Box instead of being drawn under it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .padding(top = 44.dp)
                .fillMaxSize()
                .background(Color(0xFFF5F6F9)),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            itemsIndexed(templates) { _, template ->
                val isSelected = selected?.key == template.key
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp))
                        .border(
                            width = if (isSelected) 2.dp else 0.dp,
                            color = if (isSelected) Color(0xFF7514FF) else Color.Transparent,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .background(Color.White)
                        .clickableNoIndication {
                            // A tap only updates the shared selection; the collected state then
                            // recomposes this grid, which moves the highlight.
                            sharedViewModel.updateSelectedTemplate(template)
                        },
                    contentAlignment= Alignment.TopStart
                ) {
                    PipTemplatePreview(
                        templateKey = template.key,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun PipTemplatePreview(templateKey: String, modifier: Modifier = Modifier) {
    // FillWidth scales the preview to the cell's width, so each card's height follows its image's
    // aspect ratio.
    Image(
        painter = painterResource(id = previewResForTemplateKey(templateKey)),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillWidth
    )
}

/**
 * Maps a template key to its preview image. Any key not listed falls back to the same image as
 * "full", so an unmapped key still shows a preview.
 */
private fun previewResForTemplateKey(key: String): Int {
    return when (key) {
        "top_horizontal" -> R.mipmap.bg_pip_zhiding
        "center_vertical" -> R.mipmap.bg_pip_juzhongshutu
        "full" -> R.mipmap.bg_pip_quanping
        "bottom_horizontal" -> R.mipmap.bg_pip_zhidi
        "center_horizontal" -> R.mipmap.bg_pip_juzhong
        else -> R.mipmap.bg_pip_quanping
    }
}
