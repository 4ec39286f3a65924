/*
 * On execute, takes the id from a video-generation ResultBean and passes it, possibly null, to the
 * success callback.
 */
package com.lorbezo.ai.ui.digital.speach

import com.lorbezo.ai.bean.ResultBean

private class GenerateVideoSuccess(
    private val onSuccess: (Long?) -> Unit,
    private val response: ResultBean<GenerateVideoResponse>
) {
    fun execute() {
        onSuccess(response.data.id)
    }
}
