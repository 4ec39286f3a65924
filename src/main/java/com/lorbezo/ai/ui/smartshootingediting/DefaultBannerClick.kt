/*
 * Banner click handler that ignores the banner it receives.
 */
package com.lorbezo.ai.ui.smartshootingediting

import com.lorbezo.ai.bean.BannerBean

internal val DefaultBannerClick: (BannerBean) -> Unit = {}
