/*
 * Checks how remote configuration reaches SysConfigManager in two ways. First, the splash screen
 * fetches it from the stub, which should set the live flags and keep the config in MMKV. Second,
 * applyRemoteConfig is called directly with different agent values, and resetForAppLaunch should
 * return the flags to their defaults.
 */
package com.lorbezo.ai.util

import com.google.gson.Gson
import com.lorbezo.ai.AppTestRunner
import com.lorbezo.ai.SplashActivity
import com.lorbezo.ai.bean.SysConfigInfo
import com.lorbezo.ai.settleUntil
import com.lorbezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class SysConfigManagerTest {
    private val store = StubServer.shared().store

    @Test
    fun splashAppliesTheRemoteFlags() {
        // agentForbidden lives in the shared store, so the finally block puts the old value back
        // for later tests.
        val before = store.agentForbidden
        store.agentForbidden = 1
        try {
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            // Waits for the features flag, which turns on once the fetched config has been
            // applied.
            settleUntil { SysConfigManager.agentFeaturesEnabled.value }
            assertTrue(SysConfigManager.agentFeaturesEnabled.value)
            assertTrue(SysConfigManager.agentForbidden.value)
            // The config is also kept in MMKV as JSON. Reading it back checks what was saved, not
            // just the live flags.
            val kept = Gson().fromJson(MMKVUtils.getString(Constants.SYS_CONFIG_INFO), SysConfigInfo::class.java)
            assertEquals(store.baseUrl + "h5/feedback.html", kept.feedbackUrl)
            assertEquals(0, kept.touristSwitch)
            assertEquals(3000L, kept.videoConfig?.personalCardShowTime)
        } finally {
            store.agentForbidden = before
        }
    }

    @Test
    fun agentIsForbiddenUnlessTheServerSaysZeroAndOffUntilConfigured() {
        // Applies a config that carries value as its last argument and returns the resulting
        // forbidden flag.
        fun forbidden(value: Int?): Boolean {
            SysConfigManager.applyRemoteConfig(SysConfigInfo(0, null, null, 1, value))
            return SysConfigManager.agentForbidden.value
        }
        // null and 2 both forbid the agent; only 0 allows it.
        assertTrue(forbidden(null))
        assertTrue(forbidden(2))
        assertFalse(forbidden(0))
        // Resetting for a new launch turns features off and forbids the agent again until a config
        // arrives.
        SysConfigManager.resetForAppLaunch()
        assertFalse(SysConfigManager.agentFeaturesEnabled.value)
        assertTrue(SysConfigManager.agentForbidden.value)
    }
}
