/*
 * Shared helpers for the Robolectric tests: given seeds storage before a launch, launchApp records
 * every scenario so that closeApps can close them all, waitForText polls for text, and png with
 * tEXt builds small PNG files.
 */
package com.minonix.cattavern

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.StorageManager
import org.robolectric.Shadows.shadowOf

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Saves the cards and settings where the app keeps them, as a user of an earlier run left them. */
fun given(vararg cards: CharacterCard, settings: AppSettings? = null) {
    val storage = StorageManager(app)
    cards.forEach { storage.saveCharacter(it) }
    // Settings are written only when passed, so given(card) leaves the saved settings as they are.
    settings?.let { storage.saveSettings(it) }
}

/**
 * One list serves the whole test JVM, and closeApps empties it after each test.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

/**
 * Closes what the test launched and runs what that posts: Compose's dispatcher stays stuck for later
 * tests if Robolectric drops a dispatch that it has posted to the main looper.
 */
fun closeApps() {
    launched.onEach { it.close() }.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The match is exact unless substring is true, and waitUntil throws after 5 seconds.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A PNG file (signature, IHDR, the given chunks, IEND); the CRCs are left zero, which the parser skips. */
fun png(vararg chunks: Pair<String, ByteArray>): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    for ((type, data) in listOf("IHDR" to ByteArray(13)) + chunks + ("IEND" to ByteArray(0))) {
        // Each chunk is a big-endian 4-byte length, the 4-letter type, the data and 4 zero bytes;
        // tEXt("k", "v") gives the data k, a NUL byte and v, so the chunk is 15 bytes with a
        // length of 3.
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray())
        out.write(data)
        out.write(ByteArray(4))
    }
    return out.toByteArray()
}

/**
 * The text is encoded as Latin-1, as PNG text chunks use, and characters outside it turn into '?'.
 */
fun tEXt(keyword: String, text: String) = "tEXt" to "$keyword\u0000$text".toByteArray(Charsets.ISO_8859_1)
