package com.lorbezo.ai

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.stub.StubServer
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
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

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppTestLifecycle::class.java

    /** The emulated device is online, as a phone with a working connection is. */
    class AppTestLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            restartComposeSignals()
            // Robolectric's native graphics look up their java.nio classes once per JVM, on first use, and
            // abort the JVM when that first use is on an image loader's worker thread: a buffer copy makes
            // it on the test thread, whichever test a fork runs first.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
            cm.activeNetwork?.let { shadowOf(cm.getNetworkCapabilities(it)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        }
    }
}

/**
 * Compose applies state changes through process-wide signals on the main looper; a signal an
 * earlier test left in flight was dropped with that test's looper, and Compose would wait for
 * it for ever. Clears them so the next screen starts them afresh.
 */
fun restartComposeSignals() {
    fun Any.clear(owner: Class<*>, name: String) =
        owner.getDeclaredField(name).apply { isAccessible = true }.setBoolean(this, false)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    dispatcher.clear(AndroidUiDispatcher::class.java, "scheduledTrampolineDispatch")
    dispatcher.clear(AndroidUiDispatcher::class.java, "scheduledFrameDispatch")
    dispatcher.choreographer.clear(Choreographer::class.java, "mFrameScheduled")
    val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
    for (name in listOf("started", "sent")) {
        (manager.getDeclaredField(name).apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
    }
}
