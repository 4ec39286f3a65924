/*
 * Handles taps on the agreement text, opening the VIP agreement page when the tapped offset has a
 * "URL" annotation.
 */
package com.lorbezo.ai.ui.vip.member

import androidx.compose.ui.text.AnnotatedString

import com.lorbezo.ai.util.IntentUtil

private class AgreementLinkClick(
    private val annotatedString: AnnotatedString,
    private val activity: VipMemberActivity
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        annotatedString.getStringAnnotations("URL", offset, offset)
            .firstOrNull()
            ?.let {
                // The annotation's value is unused, so every URL-tagged span opens the same page.
                IntentUtil.startToWebIntent(activity, "https://vendor.example/app/agreement_vip.html")
            }
    }
}
