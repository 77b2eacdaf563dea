/*
 * Runs a foreground service that puts a draggable ball in an overlay window. onCreate posts the
 * ongoing notification, and onStartCommand reads the current settings and adds or re-adds the
 * ball. The ball's touch listener either moves the window and stores its position, or opens
 * ChatPanelActivity. The ball field holds the view on screen, and addBall only runs right after
 * removeBall on the main thread, so at most one ball is shown.
 */
package com.talrivan.assistant.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import com.talrivan.assistant.R
import com.talrivan.assistant.ai.ChatPanelActivity
import com.talrivan.assistant.data.AiSettings
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.data.OverlayStealthMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Foreground service that keeps the floating ball over other apps. A tap opens the chat panel; a drag
 * moves the ball and stores where it was left.
 */
class FloatingButtonService : Service() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * window changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var repository: AiSettingsRepository
    private lateinit var windowManager: WindowManager
    private var ball: ImageView? = null

    /**
     * Binding returns null, so clients can start the service but not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        repository = AiSettingsRepository(applicationContext)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_overlay),
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_floating_assistant)
            .setContentTitle(getString(R.string.notification_overlay_title))
            .setContentText(getString(R.string.notification_overlay_text))
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground soon after. That
        // is why this runs in onCreate, before any start command is handled.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A plain start keeps a ball that is already up; a reload puts it up again with the
        // settings as they now are.
        if (ball == null || intent?.action == ACTION_RELOAD) {
            scope.launch {
                val settings = repository.settingsFlow.first()
                // Removing the old ball first keeps a reload from stacking a second ball on top of
                // it.
                removeBall()
                addBall(settings)
            }
        }
        // START_STICKY has the system recreate the service after a kill and call onStartCommand
        // with a null intent. ball is null at that point, so the ball is added again.
        return START_STICKY
    }

    override fun onDestroy() {
        removeBall()
        scope.cancel()
        super.onDestroy()
    }

    private fun addBall(settings: AiSettings) {
        val stealth = settings.overlayStealthMode == OverlayStealthMode.STEALTH
        val idleTint = ColorStateList.valueOf(
            getColor(if (stealth) R.color.floating_ball_fill else R.color.floating_ball_balanced_fill)
        )
        // The overlay window type needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves
        // key input to the app beneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With top-start gravity, x and y are offsets from the screen's top-left corner. These
            // are the same values the drag writes and saveOverlayPosition stores.
            gravity = Gravity.TOP or Gravity.START
            x = settings.overlayX.toInt()
            y = settings.overlayY.toInt()
        }
        val view = ImageView(this).apply {
            setImageResource(if (stealth) R.drawable.floating_ball_idle else R.drawable.floating_ball_balanced)
            setBackgroundResource(R.drawable.floating_ball_bg)
            backgroundTintList = idleTint
            scaleType = ImageView.ScaleType.CENTER
        }
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        // This is per-gesture state, shared by the listener across the events of one touch.
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragged = false
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragged = false
                    v.backgroundTintList = ColorStateList.valueOf(getColor(R.color.floating_ball_active))
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Movement counts as a drag only past the touch slop on either axis. With a
                    // slop of 8 px, a 5 px move leaves the ball still and a 10 px move shifts it
                    // to start + 10. Once the gesture is a drag, every later move follows the
                    // finger, even within the slop.
                    if (dragged || abs(dx) > touchSlop || abs(dy) > touchSlop) {
                        dragged = true
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        windowManager.updateViewLayout(v, params)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.backgroundTintList = idleTint
                    // A drag stores the final position, and a plain tap opens the chat panel. A
                    // cancelled gesture that never dragged does neither.
                    if (dragged) {
                        scope.launch { repository.saveOverlayPosition(params.x.toFloat(), params.y.toFloat()) }
                    } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        startActivity(
                            Intent(this, ChatPanelActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }
            // Consuming every event keeps the whole gesture, including MOVE and UP, coming to this
            // listener.
            true
        }
        windowManager.addView(view, params)
        // ball is set only after addView returns, so removeBall removes only a view that was
        // actually added.
        ball = view
    }

    private fun removeBall() {
        ball?.let { windowManager.removeView(it) }
        ball = null
    }

    companion object {
        private const val CHANNEL_ID = "floating_ball"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_RELOAD = "com.talrivan.assistant.action.RELOAD_OVERLAY"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, FloatingButtonService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingButtonService::class.java))
        }

        /**
         * If the service is not running, this starts it and the reload adds the ball. If it is
         * running, the ball is rebuilt from the stored settings.
         */
        fun reloadOverlay(context: Context) {
            context.startForegroundService(
                Intent(context, FloatingButtonService::class.java).setAction(ACTION_RELOAD)
            )
        }
    }
}
