/*
 * Renders the internal test screen as a scaffold with a white, centred top bar and a scrolling
 * list of numbered cards, one for each DevEntry. The list holds no state. Tapping a card passes
 * that DevEntry to onEntryClick, so what each entry does is decided entirely by the caller.
 * PageTitleText and backNavigationIcon are internal, so the rest of the module can use the same
 * title style and back button.
 */
package com.lorbezo.ai.ui.dev

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 内部测试页：顶栏 + 条目列表，点击条目交给 [onEntryClick] 处理（执行动作或打开页面）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevScreen(
    entries: List<DevEntry>,
    onBack: () -> Unit,
    onEntryClick: (DevEntry) -> Unit,
) {
    // The scaffold's inner padding is applied to the list, so the first card is not drawn under
    // the top bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { PageTitleText("内部测试") },
                navigationIcon = { backNavigationIcon(onBack = onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.White)
            )
        },
        containerColor = Color(0xFFF5F6F9)
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // itemsIndexed supplies a zero-based index, which is shown as a one-based number: the
            // first entry reads "1. " followed by its title. No keys are given, so items are
            // identified by their position.
            itemsIndexed(entries) { index, entry ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onEntryClick(entry) },
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the title every bit of width the arrow icon does not
                        // use, so a long title wraps instead of pushing the arrow off the card.
                        Text(
                            text = "${index + 1}. ${entry.title}",
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF1B243E),
                            fontSize = 15.sp
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = Color(0xFF999999)
                        )
                    }
                }
            }
        }
    }
}

/** 测试页顶栏标题。 */
@Composable
internal fun PageTitleText(text: String) {
    // These are the shared title colour, size and weight for the top bar.
    Text(text = text, color = Color(0xFF1B243E), fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/** 测试页顶栏返回按钮。 */
@Composable
internal fun backNavigationIcon(onBack: () -> Unit) {
    // The value BackIconButton returns for onBack is itself called, so that return value must be a
    // function; this composable only forwards to it.
    BackIconButton(onBack)()
}
