/*
 * Renders the centered, bold 16sp buy-now label inside a row. While the agreement is unchecked the
 * text is white at half alpha, so the button appears disabled.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.R
import com.lorbezo.ai.ui.compose.white

@Composable
internal fun RowScope.BuyNowLabel(isAgreementChecked: MutableState<Boolean>) {
    // Reading isAgreementChecked.value inside composition subscribes this label to the state.
    // Toggling the agreement recomposes the label with the matching color.
    Text(
        text = stringResource(R.string.vip_buy_now),
        style = TextStyle(
            color = if (isAgreementChecked.value) white else white.copy(alpha = 0.5f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        ),
        textAlign = TextAlign.Center,
    )
}
