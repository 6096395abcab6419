/*
 * Opens the settings screen from MainActivity and checks that edited values are saved and
 * reloaded, and that the model list is fetched from a MockWebServer. The first test fills labelled
 * fields and flips the two toggles inside a scenario that use closes, then launches again and
 * compares both the view model's settings and the fields. The second test queues a model list and
 * then a 401, so its three fetch clicks meet an empty URL, the list and the error, in that order.
 */
package com.minonix.cattavern

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.minonix.cattavern.data.AppSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = closeApps()

    private fun openSettings() = launchApp().also { compose.onNodeWithContentDescription("设置").performClick() }
    /**
     * performScrollTo brings the labelled field into view before it is edited or checked.
     */
    private fun field(label: String) = compose.onNodeWithText(label).performScrollTo()

    @Test fun everyValueIsSavedAndKeptAfterARestart() {
        openSettings().use {
            field("API URL").performTextReplacement("http://127.0.0.1:9/v1/chat/completions")
            field("API Key").performTextReplacement("sk-test")
            field("模型").performTextReplacement("my-model")
            field("用户名称").performTextReplacement("Ann")
            field("温度").performTextReplacement("0.5")
            field("最大 Token 数").performTextReplacement("256")
            compose.onAllNodes(isToggleable()).apply { get(0).performScrollTo().performClick(); get(1).performScrollTo().performClick() }
            compose.onNodeWithText("保存").performScrollTo().performClick()
        }
        // AppSettings is built positionally: the texts "0.5" and "256" must be stored as 0.5f and
        // 256, and the last two values are the toggles after one click each.
        val expected = AppSettings("http://127.0.0.1:9/v1/chat/completions", "sk-test", "my-model", "Ann", 0.5f, 256, false, true)
        openSettings().onActivity { assertEquals(expected, it.viewModel.settings.value) }
        field("模型").assert(hasText("my-model"))
        field("最大 Token 数").assert(hasText("256"))
    }

    @Test fun fetchesTheModelsToPickFromAndShowsErrors() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"b"},{"id":"a"}]}"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("bad key"))
        openSettings()
        compose.onNodeWithText("获取模型列表").performClick()
        compose.waitForText("API URL 不能为空")

        // From this completions URL the app must ask for /v1/models on the same server, as the
        // path check below requires.
        field("API URL").performTextReplacement(server.url("/v1/chat/completions").toString())
        compose.onNodeWithText("获取模型列表").performClick()
        compose.waitForText("b")
        compose.onNodeWithText("a").performClick()
        field("模型").assert(hasText("a"))
        assertEquals("/v1/models", server.takeRequest().path)

        compose.onNodeWithText("获取模型列表").performClick()
        compose.waitForText("HTTP 401: bad key")
        server.shutdown()
    }
}
