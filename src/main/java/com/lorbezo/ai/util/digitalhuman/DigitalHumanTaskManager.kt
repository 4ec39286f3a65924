/*
 * Sends one digital-human task lookup on an IO coroutine and hands the result to the success or
 * error callback on the main dispatcher; an invalid id fails at once, before anything is launched.
 */
package com.lorbezo.ai.util.digitalhuman

import com.lorbezo.ai.network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 数字人任务管理器
 *
 * 功能：
 * - 查询指定任务ID的信息
 */
object DigitalHumanTaskManager {

    private val service: DigitalHumanTaskService by lazy {
        NetworkClient.createService(DigitalHumanTaskService::class.java)
    }

    /**
     * SupervisorJob keeps one failed query from cancelling the others on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 查询任务信息，回调在主线程执行
     *
     * @param id 任务ID
     * @param onSuccess 成功回调
     * @param onError 失败回调
     */
    fun queryTaskInfo(
        id: Long,
        onSuccess: (DigitalHumanTaskInfoResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // Ids of zero or below fail on the caller's thread, with no request sent.
        if (id <= 0) {
            onError("id不能为空")
            return
        }
        scope.launch {
            try {
                val result = service.getTaskInfo(DigitalHumanTaskInfoRequest(id))
                // Code 0 with null data still goes to onError.
                if (result.code == 0 && result.data != null) {
                    withContext(Dispatchers.Main) {
                        onSuccess(result.data)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onError(result.msg.ifBlank { "任务查询失败" })
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Thrown exceptions become errors; a null message falls back to the default
                    // text.
                    onError(e.message ?: "任务查询失败")
                }
            }
        }
    }
}
