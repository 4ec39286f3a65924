/*
 * Binds one banner to a click callback, forwarding that banner on each invocation.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.BannerBean

internal class BannerClickAction(
    private val onBannerClick: (BannerBean) -> Unit,
    private val banner: BannerBean
) : () -> Unit {
    override fun invoke() { onBannerClick.invoke(banner) }
}
