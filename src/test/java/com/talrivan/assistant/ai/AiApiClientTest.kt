/*
 * Runs AiApiClient against a local stub chat server. It checks the plain reply, a streamed reply
 * split over several deltas, and the messages describeError gives for a rejected key and an
 * unreachable port.
 */
package com.talrivan.assistant.ai

import com.talrivan.assistant.stubs.ChatApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class AiApiClientTest {
    private val server = ChatApiServer(0, "sk-test")
    private val baseUrl = "http://127.0.0.1:${server.port}"
    private val client = AiApiClient()

    @After
    fun stop() = server.stop()

    @Test
    fun testConnectionReturnsTheReplyText() = runBlocking {
        assertEquals("[m] 收到 1 条消息：你好", client.testConnection(baseUrl, "sk-test", "m").getOrThrow())
    }

    @Test
    fun sendChatHandsOverTheStreamInOrder() = runBlocking {
        val deltas = mutableListOf<String>()
        val messages = listOf(ChatMessage("system", "简洁"), ChatMessage("user", "你好"))
        // The trailing slash on the base URL checks that it is trimmed. More than one delta shows
        // the reply arrived in pieces.
        assertTrue(client.sendChat("$baseUrl/", "sk-test", "m", messages) { deltas += it }.isSuccess)
        assertTrue(deltas.size > 1)
        assertEquals("[m] 收到 2 条消息：你好", deltas.joinToString(""))
    }

    @Test
    fun failuresAreDescribed() = runBlocking {
        val wrongKey = client.testConnection(baseUrl, "sk-wrong", "m").exceptionOrNull()!!
        assertEquals("服务器返回错误 (HTTP 401): Invalid API key", AiApiClient.describeError(wrongKey))
        // Closing the socket frees a port that nothing listens on, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = client.sendChat("http://127.0.0.1:$closedPort/", "sk-test", "m", emptyList()) {}
        assertEquals("无法连接到服务器，请检查网络和接口地址", AiApiClient.describeError(offline.exceptionOrNull()!!))
    }
}
