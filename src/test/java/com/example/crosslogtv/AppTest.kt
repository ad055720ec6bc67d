/*
 * Robolectric end-to-end tests launch MainActivity on a TV-sized screen and drive it through
 * Compose semantics, with one ApiServerStub serving the whole class. Most tests go through
 * start(), which seeds the key and steps the clock past the preloader, then check nodes,
 * preferences and the WebView's shadow. Preferences survive closing a scenario, which the resume,
 * rotation and reset tests rely on.
 */
package com.example.crosslogtv

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import apistub.ApiServerStub
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs, each from the app's start (MainActivity), against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppTest {
    /**
     * An empty rule launches nothing, so each test creates the activity through ActivityScenario,
     * and the rule only reaches the Compose content on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the preferences are looked up on each use; device_key in app_prefs is where the
     * saved key is seeded and checked.
     */
    private val appPrefs get() = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(storedKey: String? = null) {
        // commit() writes synchronously, so the key is stored before launch; with null nothing is
        // written and an earlier key stays.
        storedKey?.let { appPrefs.edit().putString("device_key", it).commit() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // 2500 ms carries the clock past the preloader's 2000 ms delay.
        compose.mainClock.advanceTimeBy(2500)
    }

    @After
    fun closeApp() = scenario.close()

    /**
     * Polls until a node matches and fails the test after 10 000 ms, for screens reached only
     * after a network call.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Resumes with the stored STB_MAG key, which opens the display screen. */
    private fun openDisplay() {
        start(storedKey = "LOBBY-1234")
        waitFor(hasContentDescription("Reset Device"))
    }

    private fun typeKey(key: String) = compose.onNode(hasSetTextAction()).performTextInput(key)

    /**
     * A depth-first search from the decor view keeps the last WebView it meets; with none, found
     * stays unset and reading it throws.
     */
    private fun webView(): WebView {
        lateinit var found: WebView
        fun search(view: View) {
            if (view is WebView) found = view
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        scenario.onActivity { search(it.window.decorView) }
        return found
    }

    /**
     * Robolectric records the last script passed to the WebView, which is how the zoom steps are
     * checked.
     */
    private fun lastScript() = shadowOf(webView()).lastEvaluatedJavascript

    @Test
    fun job1_preloaderShowsLogoThenKeyEntry() {
        // With the clock stopped, the 2000 ms delay can't elapse, so the logo is checked first;
        // start() is skipped because it steps the clock.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Logo").assertExists()
        compose.mainClock.advanceTimeBy(2500)
        compose.onNodeWithContentDescription("Logo").assertDoesNotExist()
        compose.onNodeWithText("Enter Device Key").assertExists()
    }

    @Test
    fun job2_blankKeyIsNotSentAndDoneSendsTheKey() {
        start()
        compose.onNodeWithText("Enter").assertIsNotEnabled()
        typeKey("   ")
        compose.onNodeWithText("Enter").assertIsNotEnabled()
        // Done on a blank field must not submit; the spaces are cleared before the real key is
        // typed.
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.onNode(hasSetTextAction()).performTextClearance()
        typeKey("OFFICE-5678")
        compose.onNodeWithText("Enter").assertIsEnabled()
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor(hasText("Enter"))
        // An ANDROID_TV device is validated, but only STB_MAG opens the display.
        assertEquals("OFFICE-5678", appPrefs.getString("device_key", null))
        compose.onNodeWithText("Enter Device Key").assertExists()
    }

    @Test
    fun job3_validKeyIsStoredAndOpensTheDisplay() {
        start()
        typeKey("LOBBY-1234")
        compose.onNodeWithText("Enter").performClick()
        waitFor(hasContentDescription("Reset Device"))
        assertEquals("LOBBY-1234", appPrefs.getString("device_key", null))
        // The token lobby/01 tv is percent-encoded into the path: the slash becomes %2F and the
        // space becomes %20.
        assertEquals("https://tv.display.example/display/lobby%2F01%20tv", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun job4_refusedKeyShowsTheServerErrorAndStoresNothing() {
        start()
        typeKey("NOPE-0000")
        compose.onNodeWithText("Enter").performClick()
        waitFor(hasText("Unknown device key"))
        assertNull(appPrefs.getString("device_key", null))
    }

    @Test
    fun job5_storedKeyResumesToTheDisplayOrFallsBackToKeyEntry() {
        openDisplay()
        scenario.close()
        // Replaces the kept key with one the server answers with 404, so resuming must fall back
        // to key entry with the server's message.
        start(storedKey = "GONE-0000")
        waitFor(hasText("Unknown device key"))
        compose.onNodeWithText("Enter Device Key").assertExists()
    }

    @Test
    fun job6_displayLoadsTheTokenPageWithJavaScriptForTheTrustedHost() {
        openDisplay()
        assertEquals("https://tv.display.example/display/lobby%2F01%20tv", shadowOf(webView()).lastLoadedUrl)
        assertTrue(webView().settings.javaScriptEnabled)
    }

    @Test
    fun job7_zoomStepsWithinBoundsAndResets() {
        openDisplay()
        compose.onNodeWithContentDescription("Zoom In").performClick()
        // Steps are 0.1 from 1.0; the trailing comma keeps 1.1 from matching a longer number such
        // as 1.15.
        assertTrue(lastScript().contains("initial-scale=1.1,"))
        repeat(25) { compose.onNodeWithContentDescription("Zoom In").performClick() }
        // 26 clicks would reach 3.6, so 3.0 shows the upper bound.
        assertTrue(lastScript().contains("initial-scale=3.0,"))
        repeat(30) { compose.onNodeWithContentDescription("Zoom Out").performClick() }
        // 30 steps down from 3.0 would reach 0.0, so 0.3 is the floor.
        assertTrue(lastScript().contains("initial-scale=0.3,"))
        compose.onNodeWithContentDescription("Reset Zoom").performClick()
        assertTrue(lastScript().contains("initial-scale=1.0,"))
    }

    @Test
    fun job8_rotationTogglesAndIsKeptAcrossLaunches() {
        openDisplay()
        compose.onNodeWithText("Portrait").performClick()
        compose.onNodeWithText("Landscape").assertExists()
        scenario.close()
        // No key is seeded, but the first launch's device_key is still stored, so the app resumes
        // to the display with the saved rotation.
        start()
        waitFor(hasText("Landscape"))
        assertEquals(90f, context.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE).getFloat("rotation", 0f))
    }

    @Test
    fun job9_controlsHideAfterTenSecondsAndARemoteKeyShowsThem() {
        openDisplay()
        // This is 500 ms past the ten-second hiding delay.
        compose.mainClock.advanceTimeBy(10_500)
        compose.onNodeWithContentDescription("Reset Device").assertDoesNotExist()
        // A key press sent to the activity, not a click, must bring the controls back.
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
        compose.onNodeWithContentDescription("Reset Device").assertExists()
    }

    @Test
    fun job10_resetDeviceClearsTheKeyAndReturnsToKeyEntry() {
        openDisplay()
        compose.onNodeWithContentDescription("Reset Device").performClick()
        compose.onNodeWithText("Enter Device Key").assertExists()
        assertNull(appPrefs.getString("device_key", null))
        scenario.close()
        // With device_key cleared, a fresh launch stops at key entry.
        start()
        compose.onNodeWithText("Enter Device Key").assertExists()
    }

    companion object {
        private lateinit var api: ApiServerStub

        @BeforeClass @JvmStatic
        fun startApi() {
            api = ApiServerStub()
            // This is set before any activity launches, so every launch in the class talks to this
            // local server.
            System.setProperty("crosslogtv.api", api.url)
        }

        @AfterClass @JvmStatic
        fun stopApi() = api.stop()
    }
}
