package com.lorbezo.ai

import com.lorbezo.ai.network.SharedPrefTokenManager
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import com.tencent.mmkv.MMKV

/**
 * A signed-in user for tests and the launcher: the account is made on the backend stand-in and
 * its tokens are stored where the app's own sign-in stores them.
 */
object TestSession {

    fun signIn(mobile: String): Int {
        val store = StubServer.shared().store
        val account = synchronized(store) {
            store.accountFor(mobile).also { store.issueTokens(it) }
        }
        MMKV.defaultMMKV().putInt("userAgentAgree", 1).apply()
        SharedPrefTokenManager.saveTokens(account.accessToken, account.refreshToken)
        MMKVUtils.put("user_id", account.id)
        MMKVUtils.put("expires_time", account.expiresTime)
        return account.id
    }
}
