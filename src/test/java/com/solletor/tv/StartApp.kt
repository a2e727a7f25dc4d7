/*
 * Runs as a test only to boot the app through its leanback launch intent with native graphics and
 * to let the main looper settle. It then draws the window into an ARGB_8888 bitmap and writes it
 * as a PNG under target/start. It asserts nothing; the saved image is its output.
 */
package com.solletor.tv

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches the app as the TV launcher does and saves a PNG of its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        // About 2 s of 20 ms sleeps, with the looper idled each round, since there is no condition
        // to wait on.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }   // lets Room's history queries answer
        val png = File("target/start/screen.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { activity.window.decorView.drawToBitmap(Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }
}
