package com.pelnonia.app.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelnonia.app.Host
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app with Robolectric as its Android host: MainActivity from the real manifest and
 * application, the services that the app asks for, the main looper for a while (-Dpelnonia.seconds,
 * default 5), then a screenshot in target/screenshots/app.png. Not part of the test run:
 * mvn -Plaunch test runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val host = Host()
        val activity = host.launch()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("pelnonia.seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < end) {
            host.settle()
            Thread.sleep(50)
        }
        println("Screen: ${host.texts()}")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/app.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        host.close()
    }
}
