/*
 * Builds the launcher activity named by the manifest under Robolectric with native graphics. It
 * drains the main looper so work posted during setup shows, then walks the decor view depth first.
 * Finally it renders the decor view into a bitmap. Nothing is asserted, so the test fails only
 * when a step throws.
 */
package com.torrovan.nowapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Starts the manifest's launcher activity as Android would on a television, prints the texts on its screen and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Tasks posted during setup run here, so text they set appears in both the dump and the
        // image.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        fun dump(v: View) {
            // isShown is false for a view that is hidden itself or sits inside a hidden parent, so
            // only visible text is printed.
            if (v is TextView && v.isShown) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
        }
        dump(root)
        // createBitmap throws if the decor view has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test run's working directory, and the target folder must
        // already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
