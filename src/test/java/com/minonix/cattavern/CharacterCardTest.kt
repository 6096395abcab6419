package com.minonix.cattavern

import android.util.Base64
import com.minonix.cattavern.data.AppSettings
import com.minonix.cattavern.data.CharacterCard
import com.minonix.cattavern.data.CharacterCardParser
import java.io.ByteArrayInputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CharacterCardTest {
    private val json = """{"name":"Iris","first_mes":"Hello there"}"""
    private val deflated = ByteArray(200).let { it.copyOf(Deflater().apply { setInput(json.toByteArray()); finish() }.deflate(it)) }

    private fun parse(bytes: ByteArray) = CharacterCardParser.extractCharacterJsonFromPng(ByteArrayInputStream(bytes))

    private fun iTXt(keyword: String, compressed: Boolean, text: ByteArray) =
        "iTXt" to keyword.toByteArray() + byteArrayOf(0, if (compressed) 1 else 0, 0) + "en".toByteArray() + byteArrayOf(0, 0) + text

    @Test fun parserReadsTheCharaChunkOfAPng() {
        assertNull(parse("GIF89a not a png".toByteArray()))
        assertNull(parse(png(tEXt("Comment", "x"))))
        val base64 = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
        assertEquals(json, parse(png(tEXt("Comment", base64), tEXt("chara", base64))))
        assertEquals(json, parse(png(iTXt("chara", false, json.toByteArray()))))
        assertEquals(json, parse(png(iTXt("chara", true, deflated))))
    }

    @Test fun parserGivesNullForBrokenCompressedText() {
        val truncated = png(iTXt("chara", true, deflated.copyOf(deflated.size / 2)))
        assertNull(CompletableFuture.supplyAsync { parse(truncated) }.get(10, TimeUnit.SECONDS))
        assertNull(parse(png(iTXt("chara", true, json.toByteArray()))))
    }

    @Test fun fromJsonReadsNestedDataAndCamelCaseFallbacks() {
        val nested = CharacterCard.fromJson(JSONObject("""{"spec":"v2","data":{"name":"Rex","firstMes":"Woof","mesExample":"{{char}}: Woof","system_prompt":"Be a dog"}}"""))
        assertEquals(CharacterCard(name = "Rex", firstMes = "Woof", mesExample = "{{char}}: Woof", systemPrompt = "Be a dog"), nested)
        val flat = CharacterCard.fromJson(JSONObject("""{"first_mes":"Snake","firstMes":"Camel","data":"not an object"}"""))
        assertEquals(CharacterCard(name = "AI", firstMes = "Snake"), flat)
    }

    @Test fun fromRawTextSplitsAtMostTwice() {
        assertEquals(CharacterCard(name = "Mia", description = "A cat", firstMes = "Hi|there"), CharacterCard.fromRawText(" Mia | A cat |Hi|there"))
        assertEquals(CharacterCard(name = "AI", description = "", firstMes = "你好呀~"), CharacterCard.fromRawText(" "))
    }

    @Test fun systemPromptUsesTheCardsOwnPromptInsteadOfItsDescription() {
        val card = CharacterCard(name = "Mia", description = "A cat", personality = "shy", scenario = "a cafe")
        assertEquals(
            "A cat\n\nPersonality: shy\n\nScenario: a cafe\n\nYou are Mia. The user's name is Ann. " +
                "Stay in character at all times. Write detailed, engaging responses.",
            card.buildSystemPrompt("Ann")
        )
        assertEquals(
            "Purr.You are Mia. Stay in character at all times. Write detailed, engaging responses.",
            card.copy(systemPrompt = "Purr.").buildSystemPrompt("")
        )
    }

    @Test fun settingsSurviveAJsonRoundTripAndFallBackToDefaults() {
        val settings = AppSettings("http://h/v1", "k", "m", "Ann", 0.3f, 77, false, true)
        assertEquals(settings, AppSettings.fromJson(JSONObject(settings.toJson().toString())))
        assertEquals(AppSettings(), AppSettings.fromJson(JSONObject("{}")))
        assertEquals("camel", AppSettings.fromJson(JSONObject("""{"apiKey":"camel","api_key":"snake"}""")).apiKey)
    }
}
