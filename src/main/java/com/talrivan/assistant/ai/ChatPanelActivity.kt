/*
 * Hosts the chat panel: the activity builds an AiViewModel with its repository and API client. The
 * panel composable renders the view model's uiState and sends input, send, dismiss-error, settings
 * and close actions back to the view model or the activity. State flows one way, from uiState into
 * the list, progress bar, error row and input field, and every user action goes through a view
 * model method.
 */
package com.talrivan.assistant.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talrivan.assistant.MainActivity
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.ui.theme.TalrivanAssistantTheme

/**
 * Chat panel opened by the floating ball: AiViewModel's conversation in a translucent window.
 */
class ChatPanelActivity : ComponentActivity() {

    /**
     * The factory runs only when the activity's ViewModelStore has no AiViewModel yet, so the
     * conversation survives recreation. It takes the application context, so the repository does
     * not hold the activity.
     */
    private val viewModel by viewModels<AiViewModel> {
        viewModelFactory { initializer { AiViewModel(AiSettingsRepository(applicationContext), AiApiClient()) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TalrivanAssistantTheme {
                // Settings opens MainActivity with EXTRA_OPEN_SETTINGS set and then finishes, so
                // the panel does not stay behind the settings screen.
                ChatPanel(
                    viewModel = viewModel,
                    onOpenSettings = {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)
                        )
                        finish()
                    },
                    onClose = { finish() }
                )
            }
        }
    }
}

@Composable
private fun ChatPanel(viewModel: AiViewModel, onOpenSettings: () -> Unit, onClose: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()

    // Keeps the newest message in view as it arrives.
    LaunchedEffect(state.messages.size) {
        // The effect is keyed on the message count, so text streaming into the last message does
        // not restart it. Only a newly added message scrolls the list, and scrollToItem jumps
        // without animating.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // The sheet fills the lower 80% of the height, leaving the Box empty above it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            tonalElevation = 4.dp
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("AI 对话", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = onOpenSettings) { Text("设置") }
                    TextButton(onClick = onClose) { Text("关闭") }
                }

                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying rows by message id keeps each row's identity while messages are
                    // appended or updated.
                    items(state.messages, key = { it.id }) { message ->
                        val fromUser = message.role == "user"
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = if (fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (fromUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                            ) {
                                // A message with empty content is shown as an ellipsis, so its
                                // bubble is never blank.
                                Text(message.content.ifEmpty { "…" }, modifier = Modifier.padding(10.dp))
                            }
                        }
                    }
                }

                if (state.isLoading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }

                state.error?.let { error ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f)
                        )
                        // Dismissing calls clearError, and the row disappears once uiState's error
                        // is null.
                        TextButton(onClick = viewModel::clearError) { Text("忽略") }
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field shows uiState's inputText and writes each edit back through
                    // updateInput. The text therefore lives in the view model, not in the
                    // composition.
                    OutlinedTextField(
                        value = state.inputText,
                        onValueChange = viewModel::updateInput,
                        placeholder = { Text("输入问题") },
                        modifier = Modifier.weight(1f),
                        maxLines = 4
                    )
                    // Sending is disabled while isLoading, so this button cannot start a second
                    // request while one is in progress.
                    Button(onClick = viewModel::sendMessage, enabled = !state.isLoading) {
                        Text("发送")
                    }
                }
            }
        }
    }
}
