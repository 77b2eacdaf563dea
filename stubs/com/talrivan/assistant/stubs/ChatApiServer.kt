package com.talrivan.assistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress

/**
 * Stand-in for the outside chat API: an OpenAI-compatible chat-completions server on 127.0.0.1 that
 * accepts one API key. It answers from the request itself: the last user message echoed back with
 * the model's name and the number of messages received, in three SSE chunks when "stream" is true,
 * as one JSON completion when it is false. Any other key gets 401 with an error body.
 */
class ChatApiServer(port: Int, private val apiKey: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/chat/completions", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            reply(exchange)
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange) {
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return exchange.send(401, "application/json", """{"error":{"message":"Invalid API key"}}""")
        }
        val messages = request.getValue("messages").jsonArray.map { message -> message.jsonObject }
        val question = messages.last { message -> message["role"]?.jsonPrimitive?.content == "user" }
            .getValue("content").jsonPrimitive.content
        val answer = "[${request.getValue("model").jsonPrimitive.content}] 收到 ${messages.size} 条消息：$question"
        if (request["stream"]?.jsonPrimitive?.boolean == true) {
            val events = answer.chunked((answer.length + 2) / 3).joinToString("") { piece ->
                "data: {\"choices\":[{\"delta\":{\"content\":${JsonPrimitive(piece)}}}]}\n\n"
            }
            exchange.send(200, "text/event-stream", events + "data: [DONE]\n\n")
        } else {
            exchange.send(200, "application/json", "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":${JsonPrimitive(answer)}}}]}")
        }
    }

    private fun HttpExchange.send(status: Int, contentType: String, body: String) {
        responseHeaders.add("Content-Type", contentType)
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }
}

/** Standalone start: PORT KEY. */
fun main(args: Array<String>) {
    val server = ChatApiServer(args[0].toInt(), args[1])
    println("Chat API stand-in: http://127.0.0.1:${server.port}/ (key ${args[1]})")
}
