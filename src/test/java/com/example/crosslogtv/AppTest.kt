package com.example.crosslogtv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs, each from the app's start (MainActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeApp() = scenario.close()

    @Test
    fun job1_preloaderShowsLogoThenKeyEntry() {
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Logo").assertExists()
        compose.mainClock.advanceTimeBy(2500)
        compose.onNodeWithContentDescription("Logo").assertDoesNotExist()
        compose.onNodeWithText("Enter Device Key").assertExists()
    }
}
