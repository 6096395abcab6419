package com.minonix.cattavern

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.minonix.cattavern.data.CharacterCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    @Test fun startSelectsTheFirstCharacterByNameAndShowsItsGreeting() {
        given(CharacterCard(name = "Zed", firstMes = "Zed here"), CharacterCard(name = "Amy", firstMes = "Hello from Amy"))
        launchApp()
        compose.onNodeWithText("Amy").assertExists()
        compose.onNodeWithText("Hello from Amy").assertExists()
        compose.onNodeWithText("Zed here").assertDoesNotExist()
    }

    @Test fun startWithoutCharactersSaysNoneIsSelected() {
        launchApp()
        compose.onNodeWithText("未选择角色").assertExists()
    }

    @Test fun crashIsSavedAndReportedOnTheNextLaunchOnly() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            val scenario = launchApp()
            val installed = Thread.getDefaultUncaughtExceptionHandler()
            // A recreated activity (rotation) keeps the handler in place instead of chaining a new one.
            scenario.recreate().close()
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler())
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val saved = app.getSharedPreferences("debug_info", Context.MODE_PRIVATE).getString("last_crash", null)
        assertTrue(saved!!.contains("IllegalStateException: boom"))

        launchApp().use {
            compose.onNodeWithText("Crash Detected").assertExists()
            compose.onNodeWithText("IllegalStateException: boom", substring = true).assertExists()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("Crash Detected").assertDoesNotExist()
        }
        launchApp()
        compose.onNodeWithText("Crash Detected").assertDoesNotExist()
    }

    @Test fun appNameResolvesThroughRJava() {
        assertEquals("CatTavern", app.getString(R.string.app_name))
    }
}
