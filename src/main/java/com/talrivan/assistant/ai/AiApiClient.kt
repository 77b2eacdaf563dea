/*
 * Sends chat requests by POST to the base URL plus /chat/completions with a bearer key. The reply
 * is read either as a stream of server-sent events or as one JSON body. Both public calls go
 * through post, which runs on Dispatchers.IO, turns an HTTP status of 400 or more into
 * ApiException, and wraps every thrown error in Result.failure. describeError then turns such a
 * failure into a message for the user.
 */
package com.talrivan.assistant.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.BufferedReader
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * Client of an OpenAI-compatible chat-completions API. Failures come back as Result.failure.
 */
class AiApiClient {

    /**
     * Streams the answer: each piece of answer text goes to onDelta as its server-sent event arrives.
     */
    suspend fun sendChat(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: List<ChatMessage>,
        onDelta: suspend (String) -> Unit
    ): Result<Unit> = post(baseUrl, apiKey, ChatRequest(model, messages)) { reader ->
        for (line in reader.lineSequence()) {
            // Lines without the data: prefix, such as the blank lines between events, are skipped.
            // The [DONE] event stops reading before the stream closes.
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            if (data == "[DONE]") break
            // A chunk that fails to parse throws. That ends the stream and makes the whole call a
            // failure, even if earlier deltas were already delivered.
            json.decodeFromString<ChatStreamChunk>(data).choices.forEach { choice ->
                val text = choice.delta.content ?: choice.message?.content
                // The text comes from delta, or else from a full message; null or empty pieces are
                // not passed on. onDelta runs on the IO dispatcher while the connection is still
                // open.
                if (!text.isNullOrEmpty()) onDelta(text)
            }
        }
    }

    /**
     * One short request without streaming; success carries the reply's text.
     */
    suspend fun testConnection(baseUrl: String, apiKey: String, model: String): Result<String> =
        post(baseUrl, apiKey, ChatRequest(model, listOf(ChatMessage("user", "你好")), stream = false)) { reader ->
            json.decodeFromString<ChatCompletionResponse>(reader.readText())
                .choices.firstOrNull()?.message?.content.orEmpty()
        }

    private suspend fun <T> post(
        baseUrl: String,
        apiKey: String,
        request: ChatRequest,
        read: suspend (BufferedReader) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            // The base URL may come with or without its trailing '/'.
            val connection = URL(baseUrl.trim().trimEnd('/') + "/chat/completions")
                .openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                connection.outputStream.use { it.write(json.encodeToString(request).toByteArray()) }
                val status = connection.responseCode
                // For a 401 whose body is {"error":{"message":"Invalid API key"}}, the thrown
                // ApiException has status 401 and that message. A body that cannot be parsed is
                // used as is, and a blank body falls back to the status line's reason phrase.
                if (status >= 400) {
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    val message = runCatching { json.decodeFromString<ChatErrorResponse>(body).error?.message }
                        .getOrNull()
                    throw ApiException(status, message ?: body.ifBlank { connection.responseMessage.orEmpty() })
                }
                // The reader is closed as soon as read returns, so read must consume everything it
                // needs before then.
                connection.inputStream.bufferedReader().use { read(it) }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * An error answer of the server: its HTTP status and its own message.
     */
    class ApiException(val status: Int, message: String) : IOException(message)

    companion object {
        // Defaults are encoded so that "stream" is always sent; unknown response fields are skipped.
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Server errors show their status and message, and unknown hosts and refused connections
         * share one message. Any other error shows its message, or its class name when it has
         * none.
         */
        fun describeError(error: Throwable): String = when (error) {
            is ApiException -> "服务器返回错误 (HTTP ${error.status}): ${error.message}"
            is UnknownHostException, is ConnectException -> "无法连接到服务器，请检查网络和接口地址"
            is SocketTimeoutException -> "连接超时，请稍后重试"
            else -> "请求失败: ${error.message ?: error.javaClass.simpleName}"
        }
    }
}
