package com.lorbezo.ai

import com.lorbezo.stub.StubServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the backend stand-in: one StubServer per JVM, started before any app is
 * created (it sets the app's api.base.url), and shared with the tests, whose sandbox loads the
 * server's classes from outside so that both see the same state.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StubServer.shared()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("com.lorbezo.stub")
            .build()
}
