package com.lorbezo.ai.ui.digital.speach

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lorbezo.ai.util.AppConfigHelper
import com.lorbezo.ai.util.BusinessHintKeys
import com.lorbezo.ai.util.ToastUtil

/** 克隆音色路由内容 */
fun CloneVoiceRouteContent(
    digitalHumanViewModel: DigitalHumanViewModel,
    navController: NavHostController,
    context: Context,
    pointInsufficientCustomMessage: MutableState<String>,
    showPointInsufficientDialog: MutableState<Boolean>,
): @Composable (NavBackStackEntry) -> Unit = {
    val viewModel: CloneVoiceViewModel = viewModel()
    CloneVoiceScreen(
        viewModel = viewModel,
        onUploadSuccess = {
            // 返回数字人大厅并刷新页面
            digitalHumanViewModel.refreshPageIfNeeded()
            navController.navigateUp()
        },
        onUploadFailure = { code, message ->
            // 只有积分不足弹出充值弹窗，其余失败提示原因
            if (code != 1015021001) {
                ToastUtil.showShortMessage(context, message)
                return@CloneVoiceScreen
            }
            // 获取业务提示配置
            pointInsufficientCustomMessage.value = AppConfigHelper.getBusinessHintValue(
                context,
                BusinessHintKeys.DIGITAL_HUMAN_VIDEO_POINTS_INSUFFICIENT
            ) ?: message
            showPointInsufficientDialog.value = true
        }
    )
}
