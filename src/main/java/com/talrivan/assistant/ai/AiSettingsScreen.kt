/*
 * Renders an editable form for the chat endpoint settings (base URL, API key, model and system
 * prompt), fills it once from AiSettingsRepository and writes it back on demand. The field values
 * live in local Compose state. A LaunchedEffect replaces them with the stored values on first
 * composition, so the hard-coded starting values show only until that load finishes. Both buttons
 * launch coroutines on the screen's scope: one saves and confirms with a snackbar, the other saves
 * and then calls AiApiClient.testConnection, reporting the reply or the described error.
 * ApiKeyHelpText supplies the key field's helper text with a tappable span that the screen turns
 * into a browser intent.
 */
package com.talrivan.assistant.ai

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.talrivan.assistant.R
import com.talrivan.assistant.data.AiSettingsRepository
import com.talrivan.assistant.ui.VersionLabel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shared by the intent in the key field and the annotation in ApiKeyHelpText, so the link that is
 * opened and the span that is tapped stay in agreement.
 */
private const val DEEPSEEK_PLATFORM_URL = "https://platform.deepseek.com"

/**
 * onBack is called only from the top bar's back arrow; the screen never navigates on its own after
 * saving or testing.
 */
@Composable
fun AiSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository for as long as the screen stays composed, and it is given the
    // application context rather than the Activity.
    val repository = remember { AiSettingsRepository(context.applicationContext) }
    // Coroutines launched on this scope are cancelled when the screen leaves composition, which
    // would stop a save or test that is still running.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // These defaults appear only until the LaunchedEffect loads stored values, and anything typed
    // before that load completes is overwritten.
    var baseUrl by remember { mutableStateOf("https://api.deepseek.com/") }
    var apiKey by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("deepseek-chat") }
    var systemPrompt by remember { mutableStateOf("请简洁准确地回答问题。") }
    // Separate flags let a save and a test each disable only their own button.
    var isTesting by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition. first() takes a single snapshot
    // of the flow, so later changes to the stored settings do not refresh these fields. The key
    // comes from a separate getApiKey call, not from the flow's settings object.
    LaunchedEffect(Unit) {
        val settings = repository.settingsFlow.first()
        baseUrl = settings.baseUrl
        model = settings.model
        systemPrompt = settings.systemPrompt
        apiKey = repository.getApiKey()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = {}, navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.settings_back)
                    )
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp, bottom = 28.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "默认使用 DeepSeek 接口，也可改为其他 OpenAI 兼容服务。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    label = { Text(stringResource(R.string.ai_settings_base_url)) },
                    placeholder = { Text("https://api.deepseek.com/") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    supportingText = { Text(stringResource(R.string.ai_settings_base_url_hint)) }
                )

                // PasswordVisualTransformation masks only the display; apiKey holds the plain text
                // that is saved and sent. The helper text's tap starts an ACTION_VIEW intent for
                // the platform URL.
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text(stringResource(R.string.ai_settings_api_key)) },
                    placeholder = { Text("sk-...") },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    supportingText = {
                        ApiKeyHelpText(
                            onClick = {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(DEEPSEEK_PLATFORM_URL)
                                    )
                                )
                            }
                        )
                    }
                )

                OutlinedTextField(
                    value = model,
                    onValueChange = { model = it },
                    label = { Text(stringResource(R.string.ai_settings_model)) },
                    placeholder = { Text("deepseek-chat") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    supportingText = { Text(stringResource(R.string.ai_settings_model_hint)) }
                )

                // This field is not singleLine, so the prompt may contain line breaks; minLines =
                // 2 sets only its starting height.
                OutlinedTextField(
                    value = systemPrompt,
                    onValueChange = { systemPrompt = it },
                    label = { Text(stringResource(R.string.ai_settings_system_prompt)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )

                // Saves all four fields together. The button stays disabled while isSaving is
                // true, so repeated taps cannot start overlapping saves. The flag is cleared only
                // after showSnackbar returns, and that call suspends until the snackbar is
                // dismissed or times out.
                Button(
                    onClick = {
                        scope.launch {
                            isSaving = true
                            repository.saveSettings(
                                baseUrl = baseUrl,
                                apiKey = apiKey,
                                model = model,
                                systemPrompt = systemPrompt
                            )
                            snackbarHostState.showSnackbar("设置已保存")
                            isSaving = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving
                ) {
                    Text(stringResource(R.string.ai_settings_save))
                }

                // The fields are saved before the test, so a successful test leaves the tested
                // values stored. The button is enabled only with a non-blank key; for example, a
                // key of three spaces keeps it disabled.
                Button(
                    onClick = {
                        scope.launch {
                            isTesting = true
                            // Persist the entered values before probing the endpoint
                            repository.saveSettings(
                                baseUrl = baseUrl,
                                apiKey = apiKey,
                                model = model,
                                systemPrompt = systemPrompt
                            )
                            // A new client is created for each tap. The Result is folded so that
                            // both outcomes end in a snackbar. On success, at most the first 50
                            // characters of the reply are shown.
                            val result = AiApiClient().testConnection(baseUrl, apiKey, model)
                            result.fold(
                                onSuccess = { reply ->
                                    snackbarHostState.showSnackbar(
                                        "连接成功: " + reply.take(50)
                                    )
                                },
                                onFailure = { error ->
                                    snackbarHostState.showSnackbar(
                                        "连接失败: " + AiApiClient.describeError(error)
                                    )
                                }
                            )
                            // Like isSaving, this is cleared only after the snackbar's suspension
                            // ends, so the spinner stays visible while the message is up.
                            isTesting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isTesting && apiKey.isNotBlank()
                ) {
                    // The spinner is shown beside the label inside the button's content while a
                    // test runs.
                    if (isTesting) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                    Text("测试连接")
                }
            }

            // Placed by the Box over the bottom edge, outside the scrolling column; the column's
            // 28dp bottom padding leaves room below its last button.
            VersionLabel(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp))
        }
    }
}

/**
 * Builds helper text in which only the middle span carries a "URL" annotation. The callback
 * receives no URL, so the caller decides what to open.
 */
@Composable
private fun ApiKeyHelpText(onClick: () -> Unit) {
    val linkStyle = SpanStyle(
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline
    )
    val annotatedString = buildAnnotatedString {
        append("前往 ")
        // The annotation covers exactly the styled text between push and pop, so taps on the
        // surrounding words find no annotation.
        pushStringAnnotation("URL", DEEPSEEK_PLATFORM_URL)
        withStyle(linkStyle) { append("platform.deepseek.com") }
        pop()
        append(" 注册并创建 API Key，粘贴到上方。")
    }

    // On a tap, the character offset is checked for a "URL" annotation at that one position, and
    // onClick fires only if one is found. For example, tapping the leading words returns an empty
    // list and nothing happens.
    ClickableText(
        text = annotatedString,
        style = MaterialTheme.typography.bodySmall.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        onClick = { offset ->
            annotatedString.getStringAnnotations(
                tag = "URL",
                start = offset,
                end = offset
            ).firstOrNull()?.let { onClick() }
        }
    )
}
