/*
 * Launches MainActivity under Robolectric's native graphics against freshly started servers, lets
 * it run, draws the window's decor view into a bitmap and writes it as PNG under target. Nothing
 * is asserted.
 */
package com.valvovik.one

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns
import java.io.File

/**
 * The start command (not a *Test class, so plain `mvn test` skips it): `mvn test -Dtest=RunApp`
 * starts the stand-ins, launches MainActivity against them and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        val standIns = StandIns()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val start = System.currentTimeMillis()
        // A time-only condition keeps the main looper running for about 1.5 s, so the first screen
        // can load its data.
        awaitThat { System.currentTimeMillis() - start > 1500 }
        val root = controller.get().window.decorView
        // coerceAtLeast(1) keeps createBitmap from receiving a zero size, which it rejects, if the
        // view was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/runapp.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the start screen: $file")
        // The activity is torn down before the servers stop.
        controller.pause().stop().destroy()
        standIns.stop()
    }
}
