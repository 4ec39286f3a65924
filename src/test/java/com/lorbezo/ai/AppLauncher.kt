package com.lorbezo.ai

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.lorbezo.ai.ui.dialog.UserAgentDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: runs the app under Robolectric as its launcher icon would, against the backend
 * stand-in, follows each activity it starts, prints their names and saves each screen (and a
 * dialog over it) as target/screens/<n>-<Activity>.png. A new user agrees to the user agreement.
 *
 *   mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *       [-Dlaunch.activity=com.lorbezo.ai.ui.material.MaterialActivity]
 *       [-Dlaunch.extras=key=value,key2=value2]   string extras for that activity
 *       [-Dlaunch.phone=13800000000]              start signed in as this phone number
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.getProperty("launch.phone")?.let { TestSession.signIn(it) }
        var intent: Intent? = System.getProperty("launch.activity")
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        System.getProperty("launch.extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent?.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        var step = 0
        while (intent != null && step < MAX_SCREENS) {
            step++
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            println("screen $step: ${type.name}")
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle(4000)
            val name = "$step-${type.simpleName}"
            save(activity.window.decorView.rootView, name)
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            dialog?.window?.let { save(it.decorView, "$name-dialog") }
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            if (intent == null && dialog is UserAgentDialog) {
                // a new user agrees to the terms the first screen asks for
                dialog.window!!.decorView.viewWithText("同意").performClick()
                settle(500)
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            }
        }
    }

    private fun save(view: View, name: String) {
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved $file")
    }

    companion object {
        private const val MAX_SCREENS = 8
    }
}
