/*
 * Calls getUserInfo through NetworkClient after changing the signed-in account's tokens in
 * StubServer's store, to check how the auth layer deals with an expired or revoked session. An
 * expired access token is refreshed and the call retried, so the caller still gets its data. A
 * revoked session throws TokenExpiredException, clears the saved tokens and user id, and starts
 * LoginActivity.
 */
package com.lorbezo.ai.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.TestSession
import com.lorbezo.ai.jsbridge.JSAuthEventManager
import com.lorbezo.ai.login.LoginActivity
import com.lorbezo.ai.mine.MineService
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AuthInterceptorTest {
    private val store = StubServer.shared().store

    /**
     * runBlocking because getUserInfo is a suspend function; its failures reach the caller as
     * thrown exceptions.
     */
    private fun userInfo() = runBlocking { NetworkClient.createService(MineService::class.java).getUserInfo() }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        TestSession.signIn("13800030601")
        // An expiresTime of 0 makes the server treat the current access token as expired.
        val account = synchronized(store) { store.accountFor("13800030601").also { it.expiresTime = 0 } }
        val expired = account.accessToken
        val user = userInfo()
        assertEquals(0, user.code)
        assertEquals("13800030601", user.data.mobile)
        assertNotEquals(expired, SharedPrefTokenManager.getAccessToken())
        // The account's token is read after the call, so it is the one the refresh issued, and the
        // app has saved that one.
        assertEquals(account.accessToken, SharedPrefTokenManager.getAccessToken())
    }

    @Test
    fun refusedRefreshSignsOutAndOpensLogin() {
        // no sign-in left open by an earlier screen
        JSAuthEventManager.notifyLoginAborted("new start")
        TestSession.signIn("13800030701")
        synchronized(store) { store.revokeTokens(store.accountFor("13800030701")) }
        // runCatching keeps the thrown exception so its type can be checked.
        val failure = runCatching { userInfo() }.exceptionOrNull()
        assertTrue(failure.toString(), failure is TokenExpiredException)
        assertNull(SharedPrefTokenManager.getAccessToken())
        assertNull(SharedPrefTokenManager.getRefreshToken())
        assertEquals(0, MMKVUtils.getInt("user_id"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // LoginActivity is started from the application context, as no activity is open.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
