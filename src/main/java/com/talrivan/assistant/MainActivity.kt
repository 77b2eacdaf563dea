/*
 * Hosts the app's home and settings screens and keeps the floating-button service in step with
 * stored settings and permission state. refreshUi copies the overlay and notification permission
 * status into Compose state, and the result callbacks of both permission launchers call it again,
 * so the screen recomposes once the user returns. The service is started only when the stored
 * overlay flag is on and overlay permission is held. repository must be assigned in onCreate
 * before any callback or onResume reaches it.
 */
package com.talrivan.assistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.talrivan.assistant.ai.AiSettingsScreen
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.data.OverlayStealthMode
import com.talrivan.assistant.overlay.FloatingButtonService
import com.talrivan.assistant.ui.theme.TalrivanAssistantTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Main host activity for API configuration, overlay permission and foreground service control.
 */
class MainActivity : ComponentActivity() {

    lateinit var repository: AiSettingsRepository

    /**
     * Registered as a field initializer because launchers must exist before the activity is
     * started; the returned result is ignored and permission state is re-read instead.
     */
    private val overlayPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { refreshUi() }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refreshUi() }

    /**
     * Private setters mean only refreshUi changes these; overlay starts false and notification
     * starts true until the first check.
     */
    var overlayGranted by mutableStateOf(false)
        private set
    var notificationGranted by mutableStateOf(true)
        private set
    /**
     * Publicly settable because the intent extra, the home screen and the settings screen's back
     * action all toggle it.
     */
    var showSettings by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AiSettingsRepository(applicationContext)

        // The settings screen is shown in place within this activity.
        if (intent.getBooleanExtra(EXTRA_OPEN_SETTINGS, false)) {
            showSettings = true
        }
        // Runs before setContent, so the first composition sees real permission state rather than
        // the defaults.
        refreshUi()
        requestNotificationPermissionIfNeeded()

        setContent {
            TalrivanAssistantTheme {
                if (showSettings) {
                    AiSettingsScreen(onBack = { showSettings = false })
                } else {
                    HomeScreen(
                        overlayGranted = overlayGranted,
                        notificationGranted = notificationGranted,
                        repository = repository,
                        onRequestOverlay = { requestOverlayPermission() },
                        onRequestNotification = { requestNotificationPermissionIfNeeded() },
                        onOpenSettings = { showSettings = true },
                        onOverlayEnabledChange = { enabled -> lifecycleScope.launch {
                            repository.setOverlayEnabled(enabled)
                            // Uses the permission state from the last refresh, so turning the
                            // toggle off or lacking permission both stop the service.
                            if (enabled && overlayGranted) FloatingButtonService.start(this@MainActivity)
                            else FloatingButtonService.stop(this@MainActivity)
                        }},
                        onStealthModeChange = { mode: OverlayStealthMode -> lifecycleScope.launch {
                            repository.setOverlayStealthMode(mode)
                            // Recreate the overlay so the stealth change takes effect right away.
                            val latest = repository.settingsFlow.first()
                            if (latest.overlayEnabled && overlayGranted) {
                                FloatingButtonService.reloadOverlay(this@MainActivity)
                            }
                        }}
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed overlay or notification access in system settings while away,
        // so state is refreshed before the coroutine reads overlayGranted.
        refreshUi()
        lifecycleScope.launch {
            val settings = repository.settingsFlow.first()
            if (settings.overlayEnabled && overlayGranted) {
                FloatingButtonService.start(this@MainActivity)
            }
        }
    }

    /**
     * Handles the open-settings extra when the activity already exists and receives a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_SETTINGS, false)) {
            showSettings = true
        }
    }

    private fun refreshUi() {
        overlayGranted = Settings.canDrawOverlays(this)
        // Below Android 13, notifications need no runtime permission, so they count as granted.
        notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    fun requestOverlayPermission() {
        // The package URI opens the overlay page for this app rather than the general list.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        overlayPermissionLauncher.launch(intent)
    }

    fun requestNotificationPermissionIfNeeded() {
        // Prompts only on Android 13 and later while the permission is still missing; otherwise
        // nothing is launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * Boolean extra read in both onCreate and onNewIntent to show settings in place.
         */
        const val EXTRA_OPEN_SETTINGS = "open_settings"
    }
}
