/*
 * Shows a bottom-sheet style modal that steps the user through three sample images before offering
 * an upload action. A remembered step counter picks the image on screen and decides whether the
 * footer shows a dismiss and next pair or a single upload button. The counter only moves forward.
 * Images are found by resource name on each composition through digitalVideoResId. Back press,
 * scrim tap, the close icon and the left footer button all call onDismiss, so the caller decides
 * whether the dialog actually goes away.
 */
package com.lorbezo.ai.ui.digital.speach.component

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorbezo.ai.ui.compose.extensions.clickableNoIndication
import kotlin.collections.listOf

@Composable
fun DigitalVideoSampleDialog(
    onDismiss: () -> Unit,
    onUploadClick: () -> Unit,
    finalButtonText: String = "我已知晓，上传视频"
) {
    // Step index from 0 to 2, used directly as an index into images. It is kept across
    // recompositions but resets to 0 if the dialog leaves composition and comes back.
    var currentStep by remember { mutableStateOf(0) }

    // Rebuilt on every recomposition, with three name lookups each time. The order of entries sets
    // which image goes with each step.
    val images = listOf(
        digitalVideoResId("bg_digital_video_sample_1"),
        digitalVideoResId("bg_digital_video_sample_2"),
        digitalVideoResId("bg_digital_video_sample_3")
    )

    // Always enabled, so back press only reaches onDismiss while this is composed. It does not
    // step back to an earlier image.
    BackHandler(enabled = true) {
        onDismiss()
    }

    // The full-screen dim layer doubles as a scrim: a tap anywhere outside the sheet dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickableNoIndication { onDismiss() }
    ) {
        // Clip comes before background so the white fill gets the rounded top corners. Padding
        // comes after background so the white also covers the 18dp side margins. The empty click
        // handler takes taps on the sheet so they do not fall through to the scrim's dismiss.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .wrapContentHeight()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(Color.White)
                .padding(horizontal = 18.dp)
                .clickableNoIndication { }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "数字人生成须知",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                // Color.Unspecified keeps the icon's own colours instead of tinting it.
                Icon(
                    painter = painterResource(id = digitalVideoResId("nav_icon_close")),
                    contentDescription = "关闭",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(20.dp)
                        .clickableNoIndication { onDismiss() },
                    tint = Color.Unspecified
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // ContentScale.FillWidth with full width lets the image height follow its aspect
            // ratio, so the sheet height changes with each image.
            Image(
                painter = painterResource(id = images[currentStep]),
                contentDescription = "视频示例图",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Steps 0 and 1 show the two-button row, and step 2 shows the upload button. Example:
            // tapping next from 1 sets the counter to 2, so this branch is no longer taken and
            // next cannot push the index past the last image.
            if (currentStep < 2) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons use weight 1, so they split the row width equally after the
                    // 12dp gap.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFF5F6F9))
                            .clickableNoIndication { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "我已知晓",
                            color = Color(0xFF111B43),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // Advancing only changes local state, so the callbacks are not told about the
                    // step change.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(Color(0xFF8B3DFF), Color(0xFF6D14E0))
                                )
                            )
                            .clickableNoIndication { currentStep += 1 },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "下一步",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            } else {
                // Upload does not dismiss on its own; the caller's onUploadClick must close the
                // dialog if that is wanted.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color(0xFF8B3DFF), Color(0xFF6D14E0))
                            )
                        )
                        .clickableNoIndication { onUploadClick() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = finalButtonText,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Bottom space below the last button inside the white sheet.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}

// Resolves a resource by name, looking in mipmap first and then in drawable.
@Composable
private fun digitalVideoResId(name: String): Int {
    val context = LocalContext.current
    // getIdentifier returns 0 when no resource of that name and type exists in this package, which
    // is why 0 means to try drawable next.
    val mipmapId = context.resources.getIdentifier(name, "mipmap", context.packageName)
    if (mipmapId != 0) {
        return mipmapId
    }
    // If neither type has the name, this returns 0 as well, and that value goes straight to
    // painterResource.
    return context.resources.getIdentifier(name, "drawable", context.packageName)
}

@Preview
@Composable
private fun DigitalVideoSampleDialogPreview() {
    // Only the two callbacks are passed, so the preview uses the default final button text.
    DigitalVideoSampleDialog(
        onDismiss = {},
        onUploadClick = {}
    )
}
