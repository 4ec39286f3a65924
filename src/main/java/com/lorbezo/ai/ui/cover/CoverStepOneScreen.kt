/*
 * Shows step one of a three-step cover flow: a two-column grid of cover templates under a header
 * with back and next actions. The selected index lives in sharedViewModel, so grid taps write it
 * there, while the template list comes from viewModel. Pressing Next with a selection asks the
 * shared model to load that template's info and opens ImageSelectDialog. Each dialog choice closes
 * the dialog and then calls the caller's video or album callback. Without a selection, Next only
 * shows a toast.
 */
package com.lorbezo.ai.ui.cover

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication

/**
 * Screen entry point; the caller supplies both view models and the three navigation callbacks.
 */
@Composable
fun CoverStepOneScreen(
    sharedViewModel: CoverDesignSharedViewModel,
    viewModel: CoverStepOneViewModel,
    onBackClick: () -> Unit,
    onSelectFromVideo: () -> Unit,
    onSelectFromAlbum: () -> Unit
) {
    val context = LocalContext.current
    // Null means no template is chosen yet; the value is a position in covers, not a template id.
    val selectedIndex by sharedViewModel.selectedTemplateIndex.collectAsState()
    val covers by viewModel.covers.collectAsState()
    // Dialog visibility is local to this composition and is not kept in either view model.
    var showDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once when the screen enters composition and passes null to
    // updateAlbumBitmap; recompositions do not repeat it.
    LaunchedEffect(Unit) {
        sharedViewModel.updateAlbumBitmap(null)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
            Image(painter = painterResource(id = R.mipmap.icon_back), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.align(Alignment.CenterStart).size(width = 48.dp, height = 44.dp).padding(horizontal = 12.dp, vertical = 10.dp).clickable(onClick = onBackClick))
            Text(text = "封面制作1/3", modifier = Modifier.align(Alignment.Center), color = Color(0xFF1B243E), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            // Recomputed on each recomposition, so the Next button always reflects the latest
            // selection.
            val enabled = selectedIndex != null
            Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().clickableNoIndication {
                if (enabled) {
                    // If the index is past the end of covers, loadCoverInfo is skipped but the
                    // dialog still opens; a null template id is passed as 0.
                    selectedIndex?.let { index -> covers.getOrNull(index)?.let { sharedViewModel.loadCoverInfo(it.id ?: 0, context) } }
                    showDialog = true
                } else { Toast.makeText(context, "请选择封面模板", Toast.LENGTH_SHORT).show() }
            }.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) { Text(text = "下一步", color = Color(0xFF1B243E), fontSize = 14.sp) }
        }
        // The 44.dp top padding equals the header height, so the grid starts below the header
        // inside the shared Box instead of being drawn behind it.
        LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.padding(top = 44.dp).fillMaxSize().background(Color(0xFFF5F6F9)), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Position in covers is the selection key, so if the list is reordered, a different
            // template shows as selected.
            itemsIndexed(covers) { index, cover ->
                StyledCoverCard(
                    cover = cover,
                    isSelected = selectedIndex == index,
                    modifier = Modifier.fillMaxWidth().aspectRatio(163f / 244f)
                        .clickable {
                            // Runs before updateSelectedTemplate on every tap, including a tap on
                            // the card that is already selected.
                            sharedViewModel.updateAlbumBitmap(null)
                            sharedViewModel.updateSelectedTemplate(index)
                        }
                )
            }
        }
        if (showDialog) {
            // Each option sets showDialog to false before calling the navigation callback, so the
            // dialog is closed if the user comes back to this screen.
            ImageSelectDialog(
                onDismissRequest = { showDialog = false },
                onSelectFromVideo = { showDialog = false; onSelectFromVideo() },
                onSelectFromAlbum = { showDialog = false; onSelectFromAlbum() }
            )
        }
    }
}

@Composable
fun ImageSelectDialog(onDismissRequest: () -> Unit, onSelectFromVideo: () -> Unit, onSelectFromAlbum: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismissRequest, which is the same path
    // as the Cancel row.
    Dialog(onDismissRequest = onDismissRequest) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)) {
            Column(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp))) {
                Text(text = "图片选择", modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), color = Color(0xFF1B243E), fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                // These one-pixel dividers between the title and the options use the grid's
                // background colour.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF5F6F9)))
                Box(modifier = Modifier.fillMaxWidth().clickableNoIndication(onClick = onSelectFromVideo).padding(vertical = 14.dp), contentAlignment = Alignment.Center) { Text(text = "从视频选择", color = Color(0xFF1B243E), fontSize = 14.sp) }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF5F6F9)))
                Box(modifier = Modifier.fillMaxWidth().clickableNoIndication(onClick = onSelectFromAlbum).padding(vertical = 14.dp), contentAlignment = Alignment.Center) { Text(text = "从相册上传", color = Color(0xFF1B243E), fontSize = 14.sp) }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFF5F6F9)))
                Box(modifier = Modifier.fillMaxWidth().clickableNoIndication(onClick = onDismissRequest).padding(vertical = 14.dp), contentAlignment = Alignment.Center) { Text(text = "取消", color = Color(0xFF1B243E), fontSize = 14.sp) }
            }
        }
    }
}

/**
 * 封面模板卡片：模板缩略图铺满卡片，选中时加紫色描边。
 */
@Composable
private fun StyledCoverCard(cover: CoverTemplate, isSelected: Boolean, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)
    // Clipping comes first, so the white background and the border both follow the 4.dp rounded
    // shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Color.White)
            .border(width = if (isSelected) 2.dp else 0.dp, color = if (isSelected) Color(0xFF7514FF) else Color.Transparent, shape = shape)
    ) {
        // Crop scales the image until it covers the whole card and cuts off whatever overflows the
        // 163:244 frame; for example, a square image loses part of its left and right sides.
        AsyncImage(model = cover.imgUrl, contentDescription = cover.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
