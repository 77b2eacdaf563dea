/*
 * Draws the home screen from the stored settings and the two permission flags passed in. The
 * switch and the stealth radio rows read their state from repository.settingsFlow and pass every
 * change to a callback. What they show therefore changes only after the caller stores the new
 * value and the flow emits it. The permission rows show a request button only while that
 * permission is missing.
 */
package com.talrivan.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talrivan.assistant.data.AiSettings
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.data.OverlayStealthMode

/**
 * Home screen: the two permissions, the floating ball switch, its stealth mode and the way to the AI
 * settings. The switch and the mode show what is stored.
 */
@Composable
fun HomeScreen(
    overlayGranted: Boolean,
    notificationGranted: Boolean,
    repository: AiSettingsRepository,
    onRequestOverlay: () -> Unit,
    onRequestNotification: () -> Unit,
    onOpenSettings: () -> Unit,
    onOverlayEnabledChange: (Boolean) -> Unit,
    onStealthModeChange: (OverlayStealthMode) -> Unit
) {
    // Until the flow first emits, the screen uses the defaults of AiSettings(). The switch and the
    // selected mode can briefly show default values before the stored ones arrive.
    val settings by repository.settingsFlow.collectAsState(initial = AiSettings())

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both the status text and the button follow overlayGranted. The caller must pass a
            // fresh value, for example after returning from the system page, for this row to
            // change.
            PermissionRow(
                text = "悬浮窗权限：" + if (overlayGranted) "已授予" else "未授予",
                granted = overlayGranted,
                action = "去授权",
                onRequest = onRequestOverlay
            )
            PermissionRow(
                text = "通知权限：" + if (notificationGranted) "已允许" else "未允许",
                granted = notificationGranted,
                action = "允许通知",
                onRequest = onRequestNotification
            )

            // The whole row is the toggle, so a tap on the label flips it too.
            // onOverlayEnabledChange gets the negated stored value, e.g. true when the stored flag
            // is false.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = settings.overlayEnabled, onValueChange = onOverlayEnabledChange),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("显示悬浮球", modifier = Modifier.weight(1f))
                // With onCheckedChange null, the Switch takes no clicks of its own and only
                // mirrors the row's state.
                Switch(checked = settings.overlayEnabled, onCheckedChange = null)
            }

            Text("悬浮球样式", style = MaterialTheme.typography.titleSmall)
            // There is one selectable row per enum constant, in declaration order. The selected
            // row is the constant equal to the stored mode.
            OverlayStealthMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = settings.overlayStealthMode == mode,
                            onClick = { onStealthModeChange(mode) }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = settings.overlayStealthMode == mode, onClick = null)
                    // Only STEALTH gets the pale-ball label; every other constant shows the
                    // balanced label.
                    Text(if (mode == OverlayStealthMode.STEALTH) "隐蔽：淡色小球" else "均衡：醒目小球")
                }
            }

            Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                Text("AI 设置")
            }
        }
    }
}

@Composable
private fun PermissionRow(text: String, granted: Boolean, action: String, onRequest: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f))
        // Once the permission is granted, the row is text only, with nothing to tap.
        if (!granted) {
            Button(onClick = onRequest) { Text(action) }
        }
    }
}
