/*
 * A Robolectric test that finds the launcher activity through the package manager and builds it
 * through its lifecycle. It then lets the app run for three seconds, measures, lays out and draws
 * the whole window at 1080x1920 into a PNG, and prints every visible, non-blank text. AppTest
 * supplies the started providers and the backend.
 */
package com.apps.sancorp.ghananewsdigest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches the app the way Android would, under Robolectric as its host, with
 * the backend stand-in serving; writes a screenshot of the first screen and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Start : AppTest() {

    @Test
    fun launch() {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, main).setup().get()
        // The wait here is pure elapsed time: for three seconds the looper and the network run
        // before anything is read.
        val settled = System.currentTimeMillis() + 3000
        waitFor("the first screen") { System.currentTimeMillis() > settled }

        val window = activity.window.decorView
        // 1080x1920 px matches the configured 360x640 dp at xxhdpi (3x).
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1080, 1920)
        val shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started $launcher; screenshot: ${file.absolutePath}")
        printTexts(window)
    }

    private fun printTexts(view: View) {
        // INVISIBLE and GONE both stop the descent, so text inside a hidden container is never
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
