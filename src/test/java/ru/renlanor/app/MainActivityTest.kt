/*
 * Launches MainActivity with native graphics, checks the diagnostics form is shown, then draws the
 * window's decor view into a bitmap, saves it as a PNG under target/screenshots and asserts the
 * picture is not flat. It uses its own compose rule rather than JobTest, so no stub or DataStore
 * setup runs first.
 */
package ru.renlanor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheDiagnosticsForm() {
        rule.onNodeWithText("Диагностика").assertIsDisplayed()
        rule.onNodeWithText("Описание проблемы").assertIsDisplayed()
        // Idle first, so the drawn frame holds the laid-out form.
        rule.waitForIdle()
        lateinit var bitmap: Bitmap
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        val out = File("target/screenshots/diagnostics.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // More than two distinct colours means real content was drawn, not a blank or two-tone
        // window.
        assertTrue("screenshot is uniform", pixels.toSet().size > 2)
    }
}
