/*
 * Turns compose results into a two-argument callback: success sends code 1 with a fixed message,
 * while an error sends -1 with its message.
 */
package com.lorbezo.ai.util.pag

private class DoComposeCallback(
    private val callback: (Int, String) -> Unit
) : NewDealPagUtil.ComposeCallback {
    override fun onSuccess(outputPath: String) {
        callback(1, "处理完成")
    }

    /**
     * The throwable is not passed on, so the callback gets only the message text.
     */
    override fun onError(message: String, throwable: Throwable?) {
        callback(-1, message)
    }
}
