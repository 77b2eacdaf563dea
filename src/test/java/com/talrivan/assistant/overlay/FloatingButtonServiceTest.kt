/*
 * Runs the floating-ball service under Robolectric through one scenario in which each step uses
 * the state left by the one before. The overlay views come from the shadow window manager and the
 * position from the settings repository. The ball appears at the stored place, a drag moves it and
 * saves the new place, and a tap opens the chat panel. A reload intent after a mode change redraws
 * it, and destroying the service removes it.
 */
package com.talrivan.assistant.overlay

import android.app.Notification
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.talrivan.assistant.R
import com.talrivan.assistant.ai.ChatPanelActivity
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.data.OverlayStealthMode
import com.talrivan.assistant.freshApp
import com.talrivan.assistant.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingButtonServiceTest {
    private val app = freshApp()
    private val repository = AiSettingsRepository(app)
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    /**
     * single() throws when there are zero views or more than one, so every call also checks that
     * exactly one ball is shown.
     */
    private fun ball() = windows.views.single() as ImageView

    /**
     * Down time, event time and meta state are all 0; only the action and position matter here.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun ballShowsAtTheStoredPlaceMovesOpensTheChatRedrawsAndGoesAway() {
        runBlocking { repository.saveOverlayPosition(30f, 500f) }
        val controller = Robolectric.buildService(FloatingButtonService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_overlay_title), notification.extras.getString(Notification.EXTRA_TITLE))
        // The ball is added after the service starts, so the test waits for it.
        waitFor { windows.views.isNotEmpty() }
        val params = ball().layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(30, 500, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY), listOf(params.x, params.y, params.type))
        assertEquals(app.getColor(R.color.floating_ball_fill), ball().backgroundTintList!!.defaultColor)

        touch(ball(), MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(ball(), MotionEvent.ACTION_MOVE, 100f, 50f)
        touch(ball(), MotionEvent.ACTION_UP, 100f, 50f)
        // A drag of (100, 50) from the stored (30, 500) gives (130, 550). The save finishes later,
        // so the test waits for x and then reads y.
        waitFor { runBlocking { repository.settingsFlow.first() }.overlayX == 130f }
        assertEquals(550f, runBlocking { repository.settingsFlow.first() }.overlayY)

        touch(ball(), MotionEvent.ACTION_DOWN, 0f, 0f)
        // Down and up at the same point, with no move between, count as a tap.
        touch(ball(), MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals(ChatPanelActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        runBlocking { repository.setOverlayStealthMode(OverlayStealthMode.BALANCED) }
        controller.withIntent(Intent("com.talrivan.assistant.action.RELOAD_OVERLAY")).startCommand(0, 2)
        waitFor { ball().backgroundTintList!!.defaultColor == app.getColor(R.color.floating_ball_balanced_fill) }
        // Still one view, so the reload did not add a second ball next to the first.
        assertEquals(1, windows.views.size)

        controller.destroy()
        assertEquals(0, windows.views.size)
    }
}
