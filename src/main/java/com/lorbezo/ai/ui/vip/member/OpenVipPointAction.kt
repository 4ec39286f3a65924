/*
 * Opens the VIP points screen from the member screen using VipPointActivity's intent factory.
 */
package com.lorbezo.ai.ui.vip.member

import com.lorbezo.ai.ui.vip.point.VipPointActivity

private class OpenVipPointAction(private val activity: VipMemberActivity) : () -> Unit {
    override fun invoke() = activity.startActivity(VipPointActivity.createIntent(activity))
}
