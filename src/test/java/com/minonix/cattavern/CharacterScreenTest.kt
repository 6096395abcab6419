package com.minonix.cattavern

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.minonix.cattavern.data.CharacterCard
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CharacterScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    private fun openCharacters() = launchApp().also { compose.onNodeWithContentDescription("角色").performClick() }

    private fun importText(text: String) {
        compose.onNodeWithContentDescription("从文本导入").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("导入").performClick()
    }

    @Test fun importsAJsonCardAndARawTextCard() {
        openCharacters()
        compose.onNodeWithText("还没有角色，点击右上角导入").assertExists()
        importText("""{"data":{"name":"Rex","description":"A dog","first_mes":"Woof"}}""")
        importText("Mia|A cat|Hi")
        compose.onNodeWithText("Rex").assertExists()
        compose.onNodeWithText("A dog").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("Mia").assertExists()
        compose.onNodeWithText("Hi").assertExists()
    }

    @Test fun blankImportTextShowsAnErrorUntilTyping() {
        openCharacters()
        importText("   ")
        compose.onNodeWithText("内容不能为空").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("x")
        compose.onNodeWithText("内容不能为空").assertDoesNotExist()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("还没有角色，点击右上角导入").assertExists()
    }

    @Test fun importsAPngCardPickedWithTheSystemPicker() {
        val scenario = openCharacters()
        val card = Base64.encodeToString("""{"name":"Pixel","first_mes":"Beep"}""".toByteArray(), Base64.NO_WRAP)
        pick(scenario, png(tEXt("chara", card)))
        compose.onNodeWithText("Pixel").assertExists()
        pick(scenario, png(tEXt("Comment", "no card here")))
        compose.waitForText("PNG 中没有找到角色卡")
    }

    private fun pick(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, bytes: ByteArray) {
        val uri = Uri.parse("content://picker/card${bytes.size}.png")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithContentDescription("从 PNG 导入").performClick()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun tapSelectsAndReturnsToChatAndDeleteRemoves() {
        given(CharacterCard(name = "Amy Lee", firstMes = "Hello from Amy"), CharacterCard(name = "Zed", firstMes = "Zed here"))
        openCharacters()
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        compose.onNodeWithText("Amy Lee").assertDoesNotExist()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("未选择角色").assertExists()
        compose.onNodeWithContentDescription("角色").performClick()
        compose.onNodeWithText("Zed").performClick()
        compose.onNodeWithText("Zed here").assertExists()
    }
}
