/*
 * Drives the chat panel under Robolectric against a local chat server that accepts only the key
 * "sk-test". Each UI test first saves the server's address and a key through the settings
 * repository and builds the activity. It then types and taps through the Compose rule and waits
 * for texts to appear. One test calls the view model directly, and the server is stopped after
 * every test.
 */
package com.talrivan.assistant.ai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talrivan.assistant.MainActivity
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.freshApp
import com.talrivan.assistant.stubs.ChatApiServer
import com.talrivan.assistant.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatPanelActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = freshApp()
    /**
     * Port 0 lets the system pick a free port, which is read back through server.port when the
     * base URL is saved.
     */
    private val server = ChatApiServer(0, "sk-test")

    @After
    fun stop() = server.stop()

    private fun open(apiKey: String) {
        // runBlocking makes the settings stored before the activity is built and reads them; the
        // model name "m" comes back in every answer as "[m]".
        runBlocking { AiSettingsRepository(app).saveSettings("http://127.0.0.1:${server.port}/", apiKey, "m", "简洁") }
        Robolectric.buildActivity(ChatPanelActivity::class.java).setup()
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachQuestionStreamsItsAnswerWithTheHistory() {
        open("sk-test")
        send("你好")
        // The server reports how many messages it received, so 2 here is one message sent ahead of
        // the question.
        waitFor { shows("[m] 收到 2 条消息：你好") }
        send("再见")
        // The system prompt, the first pair and the new question.
        waitFor { shows("[m] 收到 4 条消息：再见") }
    }

    @Test
    fun aSecondSendBeforeTheFirstStartsIsIgnored() {
        open("sk-test")
        // This view model is separate from the activity's, so its state holds only the exchange
        // started below.
        val viewModel = AiViewModel(AiSettingsRepository(app))
        viewModel.updateInput("你好")
        viewModel.sendMessage()
        // Called at once after the first send; the expected count of 2, the question and one
        // answer, holds only if this call adds nothing.
        viewModel.sendMessage()
        waitFor { !viewModel.uiState.value.isLoading && viewModel.uiState.value.messages.isNotEmpty() }
        assertEquals(2, viewModel.uiState.value.messages.size)
    }

    @Test
    fun blankInputIsIgnoredAndAMissingKeyShowsTheError() {
        open("")
        send("   ")
        // Checked at once, without waiting, so this proves only that no error appeared right away.
        assertTrue(!shows("请先在设置中填写 DeepSeek API Key"))
        send("你好")
        waitFor { shows("请先在设置中填写 DeepSeek API Key") }
        // With no key the question is not added to the visible messages.
        assertTrue(!shows("你好"))
        compose.onNode(hasSetTextAction()).performTextInput("!")
        // Typing again after the error makes it disappear.
        assertTrue(!shows("请先在设置中填写 DeepSeek API Key"))
    }

    @Test
    fun aWrongKeyShowsTheServersErrorUntilDismissed() {
        open("sk-wrong")
        send("你好")
        // For any key other than its own, the server answers 401 with this message, which the app
        // shows together with the status.
        waitFor { shows("服务器返回错误 (HTTP 401): Invalid API key") }
        compose.onNodeWithText("忽略").performClick()
        assertTrue(!shows("服务器返回错误 (HTTP 401): Invalid API key"))
    }

    @Test
    fun settingsOpenInMainActivity() {
        open("sk-test")
        compose.onNodeWithText("设置").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_OPEN_SETTINGS, false))
    }
}
