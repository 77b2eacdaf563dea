/*
 * Drives MainActivity under Robolectric to check the home screen, both permission flows, the
 * overlay switch and stealth mode, settings saving, and a test connection against a local stub
 * server. Each test gets a cleared settings store from freshApp and launches through launch so
 * that close can tear the activity down. Stored values are read back through a new
 * AiSettingsRepository, and waitFor polls wherever work runs on other threads.
 */
package com.talrivan.assistant

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.data.OverlayStealthMode
import com.talrivan.assistant.overlay.FloatingButtonService
import com.talrivan.assistant.stubs.ChatApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule starts no activity itself; it finds the one Robolectric launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so every test starts from a cleared store.
     */
    private val app = freshApp()
    private val settingsIntent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)

    private lateinit var controller: ActivityController<MainActivity>

    /**
     * setup() takes the activity through create, start and resume. The controller is kept for
     * close and for pause, resume or recreate inside a test.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }

    // A screen left running, with its snackbar or spinner, would keep the next test's Compose busy.
    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private val service = FloatingButtonService::class.java.name

    // The clock stands still meanwhile, so that the snackbar is not timed out before it is seen.
    private fun tapAndAwaitSnackbar(button: String, message: String) {
        compose.onNodeWithText(button).performScrollTo()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(button).performClick()
        // Each poll advances one frame by hand, since the clock no longer advances on its own.
        waitFor { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stored() = runBlocking { AiSettingsRepository(app).settingsFlow.first() }

    @Test
    fun startsOnTheHomeScreenInTheApplication() {
        assertEquals(TalrivanApplication::class.java, launch().get().application.javaClass)
        compose.onNodeWithText("显示悬浮球").assertExists()
    }

    @Test
    fun overlayButtonOpensTheSystemPageAndTheGrantIsReadOnReturn() {
        launch()
        compose.onNodeWithText("去授权").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        // The system page opens for this app's package. A pause and resume must then be enough for
        // the screen to show the new grant.
        assertEquals("package:com.talrivan.assistant", started.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        compose.onNodeWithText("悬浮窗权限：已授予").assertExists()
    }

    @Test
    fun notificationsAreAskedAtStartAndFromHome() {
        val activity = launch().get()
        val atStart = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), atStart.requestedPermissions.toList())
        compose.onNodeWithText("通知权限：未允许").assertExists()
        compose.onNodeWithText("允许通知").performClick()
        val again = shadowOf(activity).lastRequestedPermission
        // A new request object shows that the home button asked again rather than reusing the
        // start-up request.
        assertNotSame(atStart, again)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // The grant is set on the shadow, and the result is handed to the activity directly.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        compose.onNodeWithText("通知权限：已允许").assertExists()
    }

    @Test
    fun switchStoresTheFlagAndStartsOrStopsTheService() {
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        compose.onNodeWithText("显示悬浮球").performClick()
        // Each tap must both write the flag and start or stop the service. The test waits for the
        // service change, then checks the stored flag.
        waitFor { shadowOf(app).nextStartedService?.component?.className == service }
        assertEquals(true, stored().overlayEnabled)
        compose.onNodeWithText("显示悬浮球").performClick()
        waitFor { shadowOf(app).nextStoppedService?.component?.className == service }
        assertEquals(false, stored().overlayEnabled)
    }

    @Test
    fun stealthModeIsStoredReloadsTheBallAndSurvivesARestart() {
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        // The ball is stored as enabled before the tap, so the mode change is expected to send a
        // reload to the service.
        runBlocking { AiSettingsRepository(app).setOverlayEnabled(true) }
        compose.onNodeWithText("均衡：醒目小球").performClick()
        waitFor { shadowOf(app).peekNextStartedService()?.action?.endsWith("RELOAD_OVERLAY") == true }
        assertEquals(OverlayStealthMode.BALANCED, stored().overlayStealthMode)
        controller.recreate()
        compose.onNodeWithText("均衡：醒目小球").assertIsSelected()
    }

    @Test
    fun settingsOpenFromHomeTheExtraAndANewIntentAndGoBack() {
        launch(settingsIntent)
        // Settings is reached three ways: the launch extra, the home screen's button, and a new
        // intent carrying the extra.
        compose.onNodeWithText("v1.0").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("AI 设置").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        controller.newIntent(settingsIntent)
        compose.onNodeWithText("保存设置").assertExists()
    }

    @Test
    fun savedSettingsAreTrimmedAndLoadAfterARestart() {
        launch(settingsIntent)
        compose.onNodeWithText("测试连接").assertIsNotEnabled()
        compose.onNodeWithText("接口地址 (Base URL)").performTextReplacement(" http://h.test/v1 ")
        compose.onNodeWithText("API Key").performTextReplacement(" sk-abc ")
        compose.onNodeWithText("模型").performTextReplacement(" m1 ")
        compose.onNodeWithText("系统提示词").performTextReplacement(" 提示 ")
        tapAndAwaitSnackbar("保存设置", "设置已保存")
        // Saving trims the base URL and adds a trailing slash, and trims the model and the key,
        // but keeps the system prompt as typed. The key is read through getApiKey, not from
        // settingsFlow.
        assertEquals(listOf("http://h.test/v1/", "m1", " 提示 "), stored().let { listOf(it.baseUrl, it.model, it.systemPrompt) })
        assertEquals("sk-abc", AiSettingsRepository(app).getApiKey())
        controller.recreate()
        waitFor { compose.onAllNodesWithText("http://h.test/v1/").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun testConnectionSavesThenReportsTheReply() {
        // Port 0 lets the stub take a free port, which is read back through server.port.
        val server = ChatApiServer(0, "sk-test")
        launch(settingsIntent)
        compose.onNodeWithText("接口地址 (Base URL)").performTextReplacement("http://127.0.0.1:${server.port}")
        compose.onNodeWithText("API Key").performTextReplacement("sk-test")
        // The model field is left untouched, so the reply names the default model. The key must
        // already be stored when the reply is reported.
        tapAndAwaitSnackbar("测试连接", "连接成功: [deepseek-chat] 收到 1 条消息：你好")
        assertEquals("sk-test", AiSettingsRepository(app).getApiKey())
        server.stop()
    }
}
