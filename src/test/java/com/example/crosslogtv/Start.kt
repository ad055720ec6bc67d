package com.example.crosslogtv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import apistub.ApiServerStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (mvn -B test -Dtest=Start [-Dkey=...]): Robolectric stands in for the Android
 * host. Starts the API stand-in, points the app at it, launches MainActivity on a TV-sized screen,
 * and writes a picture of each screen it reaches to target/shots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = ApiServerStub()
        System.setProperty("crosslogtv.api", api.url)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        fun shot(name: String) {
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/shots/$name.png").apply { parentFile.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen: ${file.absolutePath}")
            }
        }
        compose.mainClock.advanceTimeBy(500)
        shot("1-preloader")
        compose.mainClock.advanceTimeBy(2000)
        shot("2-key-entry")
        val key = System.getProperty("key") ?: return api.stop()
        compose.onNode(hasSetTextAction()).performTextInput(key)
        compose.onNode(hasText("Enter") and hasClickAction()).performClick()
        // Loading ends on the display screen (its rotate button) or back on key entry (Enter).
        val reached = hasText("Portrait") or hasText("Landscape") or hasText("Enter")
        compose.waitUntil(10_000) { compose.onAllNodes(reached).fetchSemanticsNodes().isNotEmpty() }
        shot("3-after-key")
        api.stop()
    }
}
