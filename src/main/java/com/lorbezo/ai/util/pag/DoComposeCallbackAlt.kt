/*
 * Maps compose outcomes onto a status-code callback: 1 plus a fixed text on success, -1 plus the
 * error message on failure.
 */
package com.lorbezo.ai.util.pag

private class DoComposeCallbackAlt(
    private val callback: (Int, String) -> Unit
) : NewDealPagUtil.ComposeCallback {
    override fun onSuccess(outputPath: String) {
        callback(1, "处理完成")
    }

    override fun onError(message: String, throwable: Throwable?) {
        callback(-1, message)
    }
}
