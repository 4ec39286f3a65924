/*
 * Click handler for the agreement text. Given a tapped character offset, it opens the VIP
 * agreement page in a web view only when a "URL" annotation covers that offset.
 */
package com.lorbezo.ai.ui.vip.point

import androidx.compose.ui.text.AnnotatedString
import com.lorbezo.ai.util.IntentUtil

internal class AgreementLinkClick(
    private val annotatedString: AnnotatedString,
    private val activity: VipPointActivity,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // A zero-width range at the offset returns only "URL" annotations spanning the tapped
        // character. Taps on plain text give an empty list and do nothing.
        val urls = annotatedString.getStringAnnotations("URL", offset, offset)
        urls.firstOrNull()?.let {
            IntentUtil.startToWebIntent(activity, "https://app.example/app/agreement_vip.html")
        }
    }
}
