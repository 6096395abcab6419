package com.minonix.cattavern

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.StorageManager

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Saves the cards and settings where the app keeps them, as a user of an earlier run left them. */
fun given(vararg cards: CharacterCard, settings: AppSettings? = null) {
    val storage = StorageManager(app)
    cards.forEach { storage.saveCharacter(it) }
    settings?.let { storage.saveSettings(it) }
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
